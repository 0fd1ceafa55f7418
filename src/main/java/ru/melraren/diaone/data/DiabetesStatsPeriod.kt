/*
 * Pairs a number of days with statistics that may be absent.
 */
package ru.melraren.diaone.data

data class DiabetesStatsPeriod(
    val days: Int,
    val stats: DiabetesStats?
)
