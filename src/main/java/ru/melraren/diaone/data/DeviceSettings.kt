package ru.melraren.diaone.data

/**
 * Settings kept on this device only; thresholds are in mmol/L.
 */
data class DeviceSettings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val notificationsEnabled: Boolean = false,
    val notifyLow: Boolean = true,
    val notifyHigh: Boolean = true,
    val notificationLowThreshold: Double = 3.9,
    val notificationHighThreshold: Double = 10.0,
    val biometricEnabled: Boolean = false,
    val biometricTimeoutMinutes: Int = 1,
)
