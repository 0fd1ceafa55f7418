/*
 * Carries one statistics result: matching morning and evening groups of nullable values with
 * analysis and pause advice texts, three range-time figures, a day count and calculatedAt text.
 */
package ru.melraren.diaone.data

data class DiabetesStats(
    val days: Int,
    val morningUk: Double?,
    val morningKchi: Double?,
    val morningAnalysis: String,
    val morningSuggestedUk: Double?,
    val morningPauseAdvice: String,
    val eveningUk: Double?,
    val eveningKchi: Double?,
    val eveningAnalysis: String,
    val eveningSuggestedUk: Double?,
    val eveningPauseAdvice: String,
    val timeInRange: Double,
    val timeAboveRange: Double,
    val timeBelowRange: Double,
    val calculatedAt: String
)
