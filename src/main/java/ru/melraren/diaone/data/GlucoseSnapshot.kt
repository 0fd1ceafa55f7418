package ru.melraren.diaone.data

/**
 * Current reading as the server reports it; value and forecast are null when there is no reading.
 */
data class GlucoseSnapshot(
    val currentValue: Double?,
    val trendArrow: String,
    val trendColor: String,
    val forecastValue: Double?,
    val latestTime: String
)
