/*
 * Turns one glucose reading into a low or high notification, or into nothing. evaluate puts the
 * value in a band using the user's thresholds and reads the previously stored band. When that
 * band's alert is switched on and shouldRepeatGlucoseAlert allows it, evaluate posts the alert and
 * stores the time. post creates the channel and posts only when Android allows it, and sendTest
 * uses the same path with its own id. resetBand clears the stored state, so the next low or high
 * reading is treated as new.
 */
package ru.melraren.diaone.data

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Locale
import ru.melraren.diaone.MainActivity
import ru.melraren.diaone.R

/**
 * Posts low/high glucose alerts. The last band and alert time live in shared preferences, so a
 * band repeats only after 15 minutes even across worker runs and app restarts.
 */
class GlucoseNotificationManager(context: Context) {
    /**
     * Keeps the application context, so a worker or activity context passed in is not held.
     */
    private val context = context.applicationContext
    private val notifications = NotificationManagerCompat.from(this.context)
    /**
     * A separate preferences file from the settings store, holding only the band name and the last
     * alert time.
     */
    private val preferences = this.context.getSharedPreferences("dia_one_glucose_alerts", Context.MODE_PRIVATE)

    /**
     * Example with the default thresholds 3.9 and 10.0: a value of 3.2 falls in LOW. If notifyLow
     * is on and shouldRepeatGlucoseAlert agrees, given the stored band, the stored time and the
     * 15-minute window, evaluate posts an alert reading "3.2 …" and stores the time.
     */
    fun evaluate(snapshot: GlucoseSnapshot, settings: DeviceSettings) {
        val value = snapshot.currentValue
        // Returning here also skips storing the band, so while notifications are off the stored
        // band keeps its old value.
        if (!settings.notificationsEnabled || value == null) return
        val band = glucoseAlertBand(value, settings.notificationLowThreshold, settings.notificationHighThreshold)
        // A stored name that matches no entry reads as null, the same as no earlier band.
        val previousBand = preferences.getString(KEY_BAND, null)
            ?.let { name -> GlucoseAlertBand.entries.firstOrNull { it.name == name } }
        val now = System.currentTimeMillis()
        val wanted = when (band) {
            GlucoseAlertBand.LOW -> settings.notifyLow
            GlucoseAlertBand.HIGH -> settings.notifyHigh
            // Readings in range never post, but the band is still stored below.
            GlucoseAlertBand.IN_RANGE -> false
        }
        // The band is kept on every run, so a return to range makes the next low or high alert
        // at once; the time only moves when an alert is due.
        val editor = preferences.edit().putString(KEY_BAND, band.name)
        // When no alert time is stored yet, 0 is passed as the last alert time.
        if (wanted && shouldRepeatGlucoseAlert(band, previousBand, preferences.getLong(KEY_ALERT_AT, 0L), now, REPEAT_MILLIS)) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale is; 3.24
            // becomes "3.2".
            val text = String.format(Locale.US, "%.1f ммоль/л", value)
            if (band == GlucoseAlertBand.LOW) {
                post(ALERT_ID, "Низкий сахар", "$text — ниже ${settings.notificationLowThreshold}")
            } else {
                post(ALERT_ID, "Высокий сахар", "$text — выше ${settings.notificationHighThreshold}")
            }
            editor.putLong(KEY_ALERT_AT, now)
        }
        // apply writes in the background; the band and the optional time are saved together in one
        // edit.
        editor.apply()
    }

    fun resetBand() {
        // Removes both keys, so the next low or high reading is compared against no band and no
        // time.
        preferences.edit().remove(KEY_BAND).remove(KEY_ALERT_AT).apply()
    }

    /**
     * Returns false without posting when Android does not allow this app's notifications.
     */
    fun sendTest(): Boolean = post(TEST_ID, "DIA-1", "Тестовое уведомление")

    /**
     * Returns true only when notify did not throw; a false answer from canPost returns before
     * anything is built.
     */
    private fun post(id: Int, title: String, text: String): Boolean {
        if (!canPost()) return false
        // Runs before every post so the channel exists when the first alert is shown.
        notifications.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Сахар вне коридора")
                .build(),
        )
        // Request code 0 and FLAG_UPDATE_CURRENT make all alerts share one intent that opens
        // MainActivity. FLAG_IMMUTABLE is required for PendingIntents on newer Android.
        val openApp = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.app_icon_monochrome)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .build()
        // notify can still throw SecurityException when permission is withdrawn between the check
        // and the post; this turns that into false.
        return try {
            notifications.notify(id, notification)
            true
        } catch (_: SecurityException) {
            false
        }
    }

    /**
     * Below Android 13 there is no runtime notification permission, so only the app-level
     * notification switch counts there.
     */
    private fun canPost(): Boolean = notifications.areNotificationsEnabled() &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED)

    private companion object {
        const val CHANNEL_ID = "glucose_alerts"
        // Low and high alerts share one id, so a new alert replaces the one already shown rather
        // than adding a second.
        const val ALERT_ID = 1
        const val TEST_ID = 2
        // 15 × 60 000 = 900 000 ms.
        const val REPEAT_MILLIS = 15 * 60_000L
        const val KEY_BAND = "last_band"
        const val KEY_ALERT_AT = "last_alert_at"
    }
}
