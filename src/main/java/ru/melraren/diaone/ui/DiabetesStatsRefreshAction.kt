/*
 * Turns a refresh callback that takes a day count into a no-argument action bound to one period,
 * passing that period's days each time it is invoked.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.DiabetesStatsPeriod

internal class DiabetesStatsRefreshAction(
    private val onRefresh: (Int) -> Unit,
    private val period: DiabetesStatsPeriod
) : () -> Unit {
    /**
     * period.days is read on each call, not once at construction.
     */
    override fun invoke() = onRefresh(period.days)
}
