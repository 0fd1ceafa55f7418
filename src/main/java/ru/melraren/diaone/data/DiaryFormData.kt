/*
 * Bundles the meal type, dish and ingredient option lists for a diary form.
 */
package ru.melraren.diaone.data

data class DiaryFormData(
    val mealTypes: List<MealTypeOption>,
    val dishes: List<FoodOption>,
    val ingredients: List<FoodOption>
)
