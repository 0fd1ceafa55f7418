/*
 * Feature flags and history day counts; `historyReady` is a stored value, not computed from the
 * counts here.
 */
package ru.melraren.diaone.data

data class AppCapabilities(
    val sugarForecast: Boolean,
    val modelTraining: Boolean,
    val mealAnalysis: Boolean,
    val insulinRecommendations: Boolean,
    val historyDays: Int,
    val minimumHistoryDays: Int,
    val historyReady: Boolean
)
