/*
 * Pairs an ingredient id with its weight, kept as raw text.
 */
package ru.melraren.diaone.ui

internal data class DishIngredientInput(
    val ingredientId: Long,
    val weight: String,
)
