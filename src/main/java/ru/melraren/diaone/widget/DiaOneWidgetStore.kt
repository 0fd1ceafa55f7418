/*
 * Keeps the latest glucose dashboard for the widget as JSON in the no-backup directory, with a
 * refreshing flag in shared preferences. save writes the snapshot, points and fetch time to a
 * temporary file and moves it over the data file. load parses that file back into
 * WidgetGlucoseData, or yields null when any required part is missing or malformed.
 */
package ru.melraren.diaone.widget

import android.content.Context

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

import ru.melraren.diaone.data.GlucoseDashboard
import ru.melraren.diaone.data.GlucoseSnapshot
import ru.melraren.diaone.data.SugarPoint

internal class DiaOneWidgetStore(context: Context) {
    private val dataFile = File(context.noBackupFilesDir, "dia-one-widget.json")

    private val preferences = context.getSharedPreferences(
        "dia_one_widget_state",
        Context.MODE_PRIVATE,
    )

    /**
     * When a snapshot value is null, put drops its key, so load reads it back as a null number or
     * an empty string.
     */
    @Synchronized
    fun save(dashboard: GlucoseDashboard, fetchedAtMillis: Long = System.currentTimeMillis()) {
        val record = JSONObject()
            .put("fetched_at", fetchedAtMillis)
            .put(
                "snapshot",
                JSONObject()
                    .put("current", dashboard.snapshot.currentValue)
                    .put("trend_arrow", dashboard.snapshot.trendArrow)
                    .put("trend_color", dashboard.snapshot.trendColor)
                    .put("forecast", dashboard.snapshot.forecastValue)
                    .put("latest_time", dashboard.snapshot.latestTime),
            )
            .put(
                "points",
                JSONArray(dashboard.sugarPoints.map { point ->
                    JSONObject()
                        .put("time", point.timeMillis)
                        .put("value", point.value)
                }),
            )

        // Write to a temporary file first so a partial write never replaces the stored data.
        val temporaryFile = File(dataFile.parentFile, "${dataFile.name}.tmp")
        // Every store instance shares one lock, so workers saving at once never share the file.
        synchronized(FILE_LOCK) {
            temporaryFile.writeText(record.toString(), Charsets.UTF_8)

            // When renameTo returns false, the content is copied over the data file instead and
            // the temporary file is then removed.
            if (!temporaryFile.renameTo(dataFile)) {
                temporaryFile.copyTo(dataFile, overwrite = true)
                temporaryFile.delete()
            }
        }
    }

    @Synchronized
    fun load(): WidgetGlucoseData? {
        // Any exception while reading or parsing, such as a missing snapshot, points or fetched_at
        // key, makes load return null; the return inside the inline lambda exits load directly.
        return runCatching {
            if (!dataFile.isFile) return null

            val record = JSONObject(synchronized(FILE_LOCK) { dataFile.readText(Charsets.UTF_8) })
            val snapshotJson = record.getJSONObject("snapshot")
            val pointsJson = record.getJSONArray("points")

            val points = buildList {
                for (index in 0 until pointsJson.length()) {
                    // Array entries that are not objects are skipped, but an object lacking time
                    // or value fails the whole load.
                    val item = pointsJson.optJSONObject(index) ?: continue
                    add(
                        SugarPoint(
                            timeMillis = item.getLong("time"),
                            value = item.getDouble("value"),
                        ),
                    )
                }
            }

            WidgetGlucoseData(
                snapshot = GlucoseSnapshot(
                    currentValue = snapshotJson.optionalDouble("current"),
                    trendArrow = snapshotJson.optString("trend_arrow"),
                    trendColor = snapshotJson.optString("trend_color"),
                    forecastValue = snapshotJson.optionalDouble("forecast"),
                    latestTime = snapshotJson.optString("latest_time"),
                ),
                points = points,
                fetchedAtMillis = record.getLong("fetched_at"),
            )
        }.getOrNull()
    }

    /**
     * apply changes the in-memory value at once and writes it to disk in the background.
     */
    var isRefreshing: Boolean
        get() = preferences.getBoolean(KEY_REFRESHING, false)
        set(value) {
            preferences.edit().putBoolean(KEY_REFRESHING, value).apply()
        }

    /**
     * Removes the data file and every key in this preferences file, not only the refreshing flag.
     */
    fun clear() {
        dataFile.delete()
        preferences.edit().clear().apply()
    }

    /**
     * A missing key, a JSON null, or a value that optDouble cannot read as a number (it then
     * returns NaN) all map to null.
     */
    private fun JSONObject.optionalDouble(name: String): Double? {
        if (!has(name) || isNull(name)) return null
        return optDouble(name).takeIf { !it.isNaN() }
    }

    private companion object {
        const val KEY_REFRESHING = "refreshing"
        val FILE_LOCK = Any()
    }
}
