/*
 * Carries one meal dose result: a required status and message, with foodDose through iob nullable
 * and null unless a caller sets them.
 */
package ru.melraren.diaone.data

/**
 * Omitted fields default to zero similar episodes, zero confidence and not stale.
 */
data class MealDoseEstimate(
    val status: String,
    val message: String,
    val recommendationId: String? = null,
    val foodDose: Double? = null,
    val initialDose: Double? = null,
    val xe: Double? = null,
    val uk: Double? = null,
    val kchi: Double? = null,
    val correctionBeforeIob: Double? = null,
    val correctionAfterIob: Double? = null,
    val iob: Double? = null,
    val similarEpisodeCount: Int = 0,
    val confidence: Double = 0.0,
    val isStale: Boolean = false,
    val lateCorrection: LateCorrectionEstimate? = null,
    val shadowCandidate: ShadowDoseEstimate? = null
)
