package ru.melraren.diaone.data

/**
 * A second dose figure computed from the meal analysis' ingredient profiles, shown beside the main
 * estimate for comparison only.
 */
data class ShadowDoseEstimate(
    val dose: Double,
    val message: String
)
