/*
 * Pairs glucose dashboard data with a list of diary entries, held together as one value.
 */
package ru.melraren.diaone.data

data class DashboardBundle(
    val glucose: GlucoseDashboard,
    val diary: List<DiaryEntry>
)
