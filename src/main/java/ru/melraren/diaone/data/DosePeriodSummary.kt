/*
 * One dose period with string start and end bounds, where uk and kchi are nullable, so either may
 * be missing.
 */
package ru.melraren.diaone.data

data class DosePeriodSummary(
    val key: String,
    val label: String,
    val start: String,
    val end: String,
    val uk: Double?,
    val kchi: Double?,
    val source: String
)
