/*
 * Scales each ingredient's per-100 g protein, fat and carbs by its weight, sums them, then divides
 * by the total weight to get per-100 g dish values, which are rounded for the preview along with
 * kcal and XE.
 */
package ru.melraren.diaone.data

import kotlin.math.round

fun calculateDishNutrition(
    ingredients: List<IngredientItem>,
    amounts: List<DishIngredientDraft>
): DishNutritionPreview {
    val byId = ingredients.associateBy { it.id }
    var totalWeight = 0.0
    var protein = 0.0
    var fat = 0.0
    var carbs = 0.0

    amounts.forEach { item ->
        val ingredient = byId[item.ingredientId] ?: return@forEach
        if (item.weight <= 0.0) return@forEach

        val ratio = item.weight / 100.0
        protein += ingredient.proteins * ratio
        fat += ingredient.fats * ratio
        carbs += ingredient.carbohydrates * ratio
        totalWeight += item.weight
    }

    // With no usable amounts, the default preview is returned instead of dividing by zero.
    if (totalWeight <= 0.0) {
        return DishNutritionPreview()
    }

    // Nutrient values per 100 g of the dish
    val per100Protein = protein * 100.0 / totalWeight
    val per100Fat = fat * 100.0 / totalWeight
    val per100Carbs = carbs * 100.0 / totalWeight
    // For example, 30 g carbs per 100 g gives 2.5.
    val xePer100 = if (per100Carbs > 0.0) (per100Carbs / 12.0).round2() else 0.0
    val kcal = round(per100Protein * 4.0 + per100Fat * 9.0 + per100Carbs * 4.0)

    return DishNutritionPreview(
        totalWeight,
        kcal,
        per100Protein.round1(),
        per100Fat.round1(),
        per100Carbs.round1(),
        xePer100,
        if (per100Carbs > 0.0) (1200.0 / per100Carbs).round1() else null
    )
}

private fun Double.round2(): Double = round(this * 100.0) / 100.0
private fun Double.round1(): Double = round(this * 10.0) / 10.0
