package ru.melraren.diaone.data

import java.time.LocalDate

/**
 * Both dates are inclusive local dates.
 */
data class CustomDateRange(
    val startDate: LocalDate,
    val endDate: LocalDate
)
