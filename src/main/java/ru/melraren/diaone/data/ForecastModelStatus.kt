/*
 * Describes whether a forecast model is available, its row counts, per-horizon quality and job.
 */
package ru.melraren.diaone.data

data class ForecastModelStatus(
    val available: Boolean,
    val savedAt: String? = null,
    val trainingRows: Int? = null,
    val validationRows: Int? = null,
    val horizons: List<ForecastHorizonQuality> = emptyList(),
    val job: BackgroundJobStatus? = null,
)
