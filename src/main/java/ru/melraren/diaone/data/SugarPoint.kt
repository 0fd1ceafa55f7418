package ru.melraren.diaone.data

/**
 * One glucose value in mmol/L at a millisecond timestamp.
 */
data class SugarPoint(
    val timeMillis: Long,
    val value: Double
)
