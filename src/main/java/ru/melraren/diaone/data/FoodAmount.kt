/*
 * Pairs a food id with a weight as an immutable value.
 */
package ru.melraren.diaone.data

data class FoodAmount(
    val id: Long,
    val weight: Double
)
