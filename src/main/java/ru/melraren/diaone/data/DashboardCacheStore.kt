/*
 * Keeps the last dashboard bundle, selected period and optional custom date range in one JSON
 * file, and restores them later. save serializes through the private toJson extensions, writes a
 * temporary file and moves it into place. load parses the file back through toDashboard,
 * toDiaryEntry and toPercentiles, and turns any read or parse failure into null instead of
 * throwing. The JSON keys written by each toJson must match the keys read by its parser, so a
 * rename has to change both sides.
 */
package ru.melraren.diaone.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate

class DashboardCacheStore(
    context: Context,
) {
    /**
     * noBackupFilesDir is left out of Android auto backup, so the cache stays on this device.
     */
    private val cacheFile = File(
        context.noBackupFilesDir,
        "last-dashboard.json",
    )

    /**
     * Failures from serializing or file I/O are caught by runCatching and come back as a failed
     * Result, so callers must check it.
     */
    fun save(
        bundle: DashboardBundle,
        period: DashboardPeriod,
        customRange: CustomDateRange?,
        savedAtMillis: Long = System.currentTimeMillis(),
    ): Result<Unit> = runCatching {
        // JSONObject.put with a null value removes the key, so custom_start and custom_end are
        // absent when there is no custom range. load reads that as null through optionalString.
        val json = JSONObject()
            .put("saved_at", savedAtMillis)
            .put("period", period.name)
            .put("custom_start", customRange?.startDate?.toString())
            .put("custom_end", customRange?.endDate?.toString())
            .put("glucose", bundle.glucose.toJson())
            .put("diary", JSONArray(bundle.diary.map { it.toJson() }))
        // Writing the whole text to a sibling file first means an interrupted write never leaves a
        // truncated cacheFile behind.
        val temporaryFile = File(
            cacheFile.parentFile,
            "${cacheFile.name}.tmp",
        )
        temporaryFile.writeText(json.toString(), Charsets.UTF_8)
        // If rename fails, the fallback copies over the old file and deletes the temporary one.
        // This path is not a single-step replace.
        if (!temporaryFile.renameTo(cacheFile)) {
            temporaryFile.copyTo(
                cacheFile,
                overwrite = true,
            )
            temporaryFile.delete()
        }
    }

    /**
     * Returns null when the file is missing, is not valid JSON, lacks a required key such as
     * glucose, diary or saved_at, or holds an unparseable date.
     */
    fun load(): CachedDashboard? = runCatching {
        if (!cacheFile.isFile) {
            return@runCatching null
        }
        val json = JSONObject(cacheFile.readText(Charsets.UTF_8))
        // Dates come back through LocalDate.parse, matching the ISO text that LocalDate.toString
        // wrote in save.
        val customStart = json.optionalString("custom_start")
            ?.let(LocalDate::parse)
        val customEnd = json.optionalString("custom_end")
            ?.let(LocalDate::parse)
        CachedDashboard(
            bundle = DashboardBundle(
                glucose = json.getJSONObject("glucose")
                    .toDashboard(),
                diary = json.getJSONArray("diary")
                    .objects()
                    .map { item -> item.toDiaryEntry() },
            ),
            period = runCatching {
                // A stored name that no longer matches a constant falls back to DAY instead of
                // discarding the whole cache.
                DashboardPeriod.valueOf(
                    json.getString("period"),
                )
            }.getOrDefault(DashboardPeriod.DAY),
            customRange = if (customStart != null && customEnd != null) {
                CustomDateRange(
                    customStart,
                    customEnd,
                )
            } else {
                null
            },
            savedAtMillis = json.getLong("saved_at"),
        )
    }.getOrNull()

    /**
     * The boolean from delete is ignored, so a missing file is not an error.
     */
    fun clear() {
        cacheFile.delete()
    }
}

/**
 * Null fields drop their keys because put removes them. That is why toDashboard reads the snapshot
 * numbers with optionalDouble.
 */
private fun GlucoseDashboard.toJson(): JSONObject = JSONObject()
    .put(
        "snapshot",
        JSONObject()
            .put("current", snapshot.currentValue)
            .put("trend_arrow", snapshot.trendArrow)
            .put("trend_color", snapshot.trendColor)
            .put("forecast", snapshot.forecastValue)
            .put("latest_time", snapshot.latestTime),
    )
    .put(
        "sugar",
        JSONArray(
            sugarPoints.map { point ->
                JSONObject()
                    .put("time", point.timeMillis)
                    .put("value", point.value)
            },
        ),
    )
    .put(
        "forecast_points",
        JSONArray(
            forecastPoints.map { point ->
                JSONObject()
                    .put("time", point.timeMillis)
                    .put("value", point.value)
            },
        ),
    )
    .put(
        "insulin",
        JSONArray(
            insulinPoints.map { point ->
                JSONObject()
                    .put("time", point.timeMillis)
                    .put("amount", point.amount)
                    .put("type", point.insulinType)
            },
        ),
    )
    .put(
        "meals",
        JSONArray(
            mealPoints.map { point ->
                JSONObject()
                    .put("time", point.timeMillis)
                    .put("xe", point.xe)
                    .put("meal_type", point.mealType)
                    .put("dish", point.dish)
                    .put("speed", point.speed)
            },
        ),
    )
    .put("p10", percentile10.toJson())
    .put("p25", percentile25.toJson())
    .put("p75", percentile75.toJson())
    .put("p90", percentile90.toJson())
    .put("cv", historicalCv)
    .put("gmi", historicalGmi)
    .put("range_start", rangeStartMillis)
    .put("range_end", rangeEndMillis)

/**
 * Each percentile band becomes an array of time/value objects, read back by toPercentiles.
 */
private fun List<PercentilePoint>.toJson(): JSONArray = JSONArray(
    map { point ->
        JSONObject()
            .put("time", point.timeMillis)
            .put("value", point.value)
    },
)

/**
 * Mirror of toDiaryEntry; null fields are written as missing keys.
 */
private fun DiaryEntry.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("record_type", recordType)
    .put("time_millis", timeMillis)
    .put("date", date)
    .put("time", time)
    .put("meal_type", mealType)
    .put("sugar", sugar)
    .put("insulin", insulin)
    .put("xe", xe)
    .put("dishes", dishes)
    .put("ingredients", ingredients)

/**
 * getJSONObject, getJSONArray, getLong and getDouble throw on a missing or mistyped key, which
 * makes load return null. Snapshot strings default to "" and range_start and range_end default to
 * 0.
 */
private fun JSONObject.toDashboard(): GlucoseDashboard {
    val snapshot = getJSONObject("snapshot")
    return GlucoseDashboard(
        snapshot = GlucoseSnapshot(
            currentValue = snapshot.optionalDouble("current"),
            trendArrow = snapshot.optString("trend_arrow"),
            trendColor = snapshot.optString("trend_color"),
            forecastValue = snapshot.optionalDouble("forecast"),
            latestTime = snapshot.optString("latest_time"),
        ),
        sugarPoints = getJSONArray("sugar")
            .objects()
            .map { point ->
                SugarPoint(
                    point.getLong("time"),
                    point.getDouble("value"),
                )
            },
        insulinPoints = getJSONArray("insulin")
            .objects()
            .map { point ->
                InsulinPoint(
                    point.getLong("time"),
                    point.getDouble("amount"),
                    point.getInt("type"),
                )
            },
        mealPoints = getJSONArray("meals")
            .objects()
            .map { point ->
                MealPoint(
                    point.getLong("time"),
                    point.getDouble("xe"),
                    point.optString("meal_type"),
                    point.optString("dish"),
                    point.optString("speed"),
                )
            },
        forecastPoints = getJSONArray("forecast_points")
            .objects()
            .map { point ->
                SugarPoint(
                    point.getLong("time"),
                    point.getDouble("value"),
                )
            },
        percentile10 = getJSONArray("p10").toPercentiles(),
        percentile25 = getJSONArray("p25").toPercentiles(),
        percentile75 = getJSONArray("p75").toPercentiles(),
        percentile90 = getJSONArray("p90").toPercentiles(),
        historicalCv = optionalDouble("cv"),
        historicalGmi = optionalDouble("gmi"),
        rangeStartMillis = optLong("range_start"),
        rangeEndMillis = optLong("range_end"),
    )
}

/**
 * Array elements that are not objects are skipped by objects(). A missing time or value throws.
 */
private fun JSONArray.toPercentiles(): List<PercentilePoint> = objects().map { item ->
    PercentilePoint(
        item.getLong("time"),
        item.getDouble("value"),
    )
}

/**
 * Only id and time_millis are required; the text fields default to "" and the numbers to null.
 */
private fun JSONObject.toDiaryEntry(): DiaryEntry = DiaryEntry(
    id = getLong("id"),
    recordType = optString("record_type"),
    timeMillis = getLong("time_millis"),
    date = optString("date"),
    time = optString("time"),
    mealType = optString("meal_type"),
    sugar = optionalDouble("sugar"),
    insulin = optionalDouble("insulin"),
    xe = optionalDouble("xe"),
    dishes = optString("dishes"),
    ingredients = optString("ingredients"),
)

/**
 * Returns null for a missing key, a JSON null or blank text, so "  " gives null.
 */
internal fun JSONObject.optionalString(
    name: String,
): String? {
    // Checked before optString, which would otherwise return a JSON null as the text "null".
    if (!has(name) || isNull(name)) {
        return null
    }
    return optString(name).takeIf(String::isNotBlank)
}

/**
 * Returns null for a missing key, a JSON null or a value that is not numeric.
 */
internal fun JSONObject.optionalDouble(
    name: String,
): Double? {
    if (!has(name) || isNull(name)) {
        return null
    }
    // optDouble yields NaN when the value cannot be read as a number, so "abc" maps to null here.
    return optDouble(name).takeUnless(Double::isNaN)
}

/**
 * Non-object elements are dropped, so result positions can differ from array indices.
 */
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { index ->
    optJSONObject(index)
}
