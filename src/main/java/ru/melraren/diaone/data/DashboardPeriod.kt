/*
 * Selectable dashboard windows, each with a display label and its length in hours.
 */
package ru.melraren.diaone.data

enum class DashboardPeriod(
    val label: String,
    val hours: Long,
) {
    SIX_HOURS("6 ч", 6L),
    TWELVE_HOURS("12 ч", 12L),
    DAY("24 ч", 24L),
    THREE_DAYS("3 дня", 3L * 24L),
    WEEK("7 дней", 7L * 24L),
}
