/*
 * Immutable food entry that carries its carbohydrates and xePer100 alongside its id and name.
 */
package ru.melraren.diaone.data

data class FoodOption(
    val id: Long,
    val name: String,
    val carbohydrates: Double,
    val xePer100: Double
)
