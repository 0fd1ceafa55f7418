/*
 * Pairs a time in milliseconds with a single percentile value.
 */
package ru.melraren.diaone.data

data class PercentilePoint(
    val timeMillis: Long,
    val value: Double
)
