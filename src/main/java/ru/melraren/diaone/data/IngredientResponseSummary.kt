/*
 * Summarizes one named ingredient: observation count, optional early and late effects, a dose
 * factor, and a numeric confidence score with a text level.
 */
package ru.melraren.diaone.data

data class IngredientResponseSummary(
    val name: String,
    val observationCount: Int,
    val earlyEffect: Double?,
    val lateEffect: Double?,
    val doseFactor: Double,
    val confidenceScore: Double,
    val confidenceLevel: String
)
