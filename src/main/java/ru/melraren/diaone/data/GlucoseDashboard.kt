/*
 * Bundles what a glucose chart shows: snapshot, sugar, insulin and meal series, forecast,
 * percentile bands and historical statistics.
 */
package ru.melraren.diaone.data

/**
 * Optional series default to empty lists and statistics to null, so callers may omit them.
 */
data class GlucoseDashboard(
    val snapshot: GlucoseSnapshot,
    val sugarPoints: List<SugarPoint>,
    val insulinPoints: List<InsulinPoint>,
    val mealPoints: List<MealPoint>,
    val forecastPoints: List<SugarPoint> = emptyList(),
    val percentile10: List<PercentilePoint> = emptyList(),
    val percentile25: List<PercentilePoint> = emptyList(),
    val percentile75: List<PercentilePoint> = emptyList(),
    val percentile90: List<PercentilePoint> = emptyList(),
    val historicalCv: Double? = null,
    val historicalGmi: Double? = null,
    /** Period start in millis. */
    val rangeStartMillis: Long = 0L,
    /** Period end in millis. */
    val rangeEndMillis: Long = 0L
)
