/*
 * Immutable nutrition record for one dish, keyed by id and with no defaults, so every value must
 * be supplied.
 */
package ru.melraren.diaone.data

data class DishSummary(
    val id: Long,
    val name: String,
    val calories: Double,
    val proteins: Double,
    val fats: Double,
    val carbohydrates: Double,
    val xe: Double,
    val gramsPerXe: Double?
)
