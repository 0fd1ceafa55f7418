/*
 * Groups a run's version, optional finish time, episode and ingredient counts, and a staleness
 * flag.
 */
package ru.melraren.diaone.data

data class MealAnalysisRunSummary(
    val algorithmVersion: String,
    val finishedAt: String?,
    val episodesTotal: Int,
    val episodesUsable: Int,
    val ingredientsTotal: Int,
    val ingredientsWithProfile: Int,
    val isStale: Boolean,
)
