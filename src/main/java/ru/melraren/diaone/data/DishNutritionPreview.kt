/*
 * Immutable dish nutrition totals where every field defaults to zero, except gramsPerXe, which
 * defaults to null.
 */
package ru.melraren.diaone.data

data class DishNutritionPreview(
    val totalWeight: Double = 0.0,
    val calories: Double = 0.0,
    val proteins: Double = 0.0,
    val fats: Double = 0.0,
    val carbohydrates: Double = 0.0,
    val xe: Double = 0.0,
    val gramsPerXe: Double? = null
)
