/*
 * Groups analysis settings: optional target glucose and confirmation time, two enable flags, and
 * dose periods.
 */
package ru.melraren.diaone.data

data class MealAnalysisSettingsSummary(
    val targetGlucose: Double?,
    val recommendationsEnabled: Boolean,
    val lateCorrectionEnabled: Boolean,
    val confirmedAt: String?,
    val periods: List<DosePeriodSummary>,
)
