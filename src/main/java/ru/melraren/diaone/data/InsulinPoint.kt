/*
 * Pairs an insulin amount and its type code with a timestamp in milliseconds.
 */
package ru.melraren.diaone.data

data class InsulinPoint(
    val timeMillis: Long,
    val amount: Double,
    val insulinType: Int
)
