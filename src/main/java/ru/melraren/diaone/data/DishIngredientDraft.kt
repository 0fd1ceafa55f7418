/*
 * Links an ingredient id to its weight within a dish draft.
 */
package ru.melraren.diaone.data

data class DishIngredientDraft(val ingredientId: Long, val weight: Double)
