/*
 * Pairs a measure unit id with its name; data-class equality compares both.
 */
package ru.melraren.diaone.data

data class MeasureUnitOption(
    val id: Long,
    val name: String
)
