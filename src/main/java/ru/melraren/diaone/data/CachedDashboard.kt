/*
 * Snapshot of a dashboard bundle with its period, optional custom range and save time in
 * milliseconds.
 */
package ru.melraren.diaone.data

data class CachedDashboard(
    val bundle: DashboardBundle,
    val period: DashboardPeriod,
    val customRange: CustomDateRange?,
    val savedAtMillis: Long
)
