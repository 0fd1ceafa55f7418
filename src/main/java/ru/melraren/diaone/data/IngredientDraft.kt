/*
 * Holds editable ingredient fields, each with a default: id null, name empty, proteins, fats and
 * carbohydrates zero, gi 50.
 */
package ru.melraren.diaone.data

data class IngredientDraft(
    val id: Long? = null,
    val name: String = "",
    val proteins: Double = 0.0,
    val fats: Double = 0.0,
    val carbohydrates: Double = 0.0,
    val gi: Int = 50,
    val measureUnitId: Long = 0L
)
