/*
 * Describes an ingredient with a non-null id, its nutrients, gi, measure unit id and name, an xe
 * value and grams per xe.
 */
package ru.melraren.diaone.data

data class IngredientItem(
    val id: Long,
    val name: String,
    val proteins: Double,
    val fats: Double,
    val carbohydrates: Double,
    val gi: Int,
    val measureUnitId: Long,
    val measureUnitName: String,
    val xe: Double,
    val gramsPerXe: Double?
)
