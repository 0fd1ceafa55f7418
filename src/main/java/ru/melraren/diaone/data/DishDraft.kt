/*
 * The defaults give an empty draft: a null id, a blank name and no ingredients.
 */
package ru.melraren.diaone.data

data class DishDraft(
    val id: Long? = null,
    val name: String = "",
    val ingredients: List<DishIngredientDraft> = emptyList()
)
