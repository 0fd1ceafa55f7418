package ru.melraren.diaone.ui

/**
 * ageMinutes is null only for UNKNOWN. Otherwise it holds whole minutes and is never negative.
 */
data class GlucoseFreshness(
    val level: GlucoseFreshnessLevel,
    val ageMinutes: Long?,
    val message: String,
)
