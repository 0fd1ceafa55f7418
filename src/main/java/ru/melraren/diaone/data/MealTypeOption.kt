/*
 * Pairs a meal type id with its name; data-class equality compares both.
 */
package ru.melraren.diaone.data

data class MealTypeOption(
    val id: Long,
    val name: String
)
