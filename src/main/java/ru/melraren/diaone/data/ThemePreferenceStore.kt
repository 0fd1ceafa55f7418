/*
 * Reads and writes the device settings that are stored outside the session. loadSettings builds a
 * DeviceSettings field by field and uses the data-class default for every key that is missing or
 * cannot be read. saveSettings writes every field in one batch, so a save replaces all stored
 * values. load is a shortcut for the theme alone.
 */
package ru.melraren.diaone.data

import android.content.Context

/**
 * Keeps the device settings, the theme among them, in plain shared preferences.
 */
class ThemePreferenceStore(context: Context) {
    /**
     * A plain, unencrypted file, separate from the session and alert files.
     */
    private val preferences = context.getSharedPreferences("dia_one_settings", Context.MODE_PRIVATE)

    /**
     * Reads the whole settings object just to return its theme.
     */
    fun load(): ThemeMode = loadSettings().themeMode

    fun loadSettings(): DeviceSettings {
        // Defaults come from DeviceSettings itself, so changing a default there changes what a
        // fresh install reads.
        val defaults = DeviceSettings()
        return DeviceSettings(
            // An unknown stored name falls back to the default theme.
            themeMode = runCatching { ThemeMode.valueOf(preferences.getString(KEY_THEME, null).orEmpty()) }
                .getOrDefault(defaults.themeMode),
            notificationsEnabled = preferences.getBoolean(KEY_NOTIFICATIONS, defaults.notificationsEnabled),
            notifyLow = preferences.getBoolean(KEY_NOTIFY_LOW, defaults.notifyLow),
            notifyHigh = preferences.getBoolean(KEY_NOTIFY_HIGH, defaults.notifyHigh),
            notificationLowThreshold = preferences.getString(KEY_LOW, null)?.toDoubleOrNull()
                ?: defaults.notificationLowThreshold,
            notificationHighThreshold = preferences.getString(KEY_HIGH, null)?.toDoubleOrNull()
                ?: defaults.notificationHighThreshold,
            biometricEnabled = preferences.getBoolean(KEY_BIOMETRIC, defaults.biometricEnabled),
            biometricTimeoutMinutes = preferences.getInt(KEY_BIOMETRIC_TIMEOUT, defaults.biometricTimeoutMinutes),
        )
    }

    /**
     * Thresholds are stored as text, so 3.9 reads back as exactly 3.9.
     */
    fun saveSettings(settings: DeviceSettings) {
        // apply writes asynchronously, unlike the session store, which commits.
        preferences.edit()
            .putString(KEY_THEME, settings.themeMode.name)
            .putBoolean(KEY_NOTIFICATIONS, settings.notificationsEnabled)
            .putBoolean(KEY_NOTIFY_LOW, settings.notifyLow)
            .putBoolean(KEY_NOTIFY_HIGH, settings.notifyHigh)
            .putString(KEY_LOW, settings.notificationLowThreshold.toString())
            .putString(KEY_HIGH, settings.notificationHighThreshold.toString())
            .putBoolean(KEY_BIOMETRIC, settings.biometricEnabled)
            .putInt(KEY_BIOMETRIC_TIMEOUT, settings.biometricTimeoutMinutes)
            .apply()
    }

    private companion object {
        const val KEY_THEME = "theme_mode"
        const val KEY_NOTIFICATIONS = "notifications_enabled"
        const val KEY_NOTIFY_LOW = "notify_low"
        const val KEY_NOTIFY_HIGH = "notify_high"
        const val KEY_LOW = "notification_low_threshold"
        const val KEY_HIGH = "notification_high_threshold"
        const val KEY_BIOMETRIC = "biometric_enabled"
        const val KEY_BIOMETRIC_TIMEOUT = "biometric_timeout_minutes"
    }
}
