/*
 * Bundles an optional run summary, ingredient summaries and settings into one analysis result.
 */
package ru.melraren.diaone.data

data class MealAnalysisSummary(
    val run: MealAnalysisRunSummary?,
    val ingredients: List<IngredientResponseSummary>,
    val settings: MealAnalysisSettingsSummary,
)
