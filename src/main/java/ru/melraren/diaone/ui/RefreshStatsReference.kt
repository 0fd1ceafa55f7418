/*
 * A function object that passes a day count to the view model's refreshStats.
 */
package ru.melraren.diaone.ui

internal class RefreshStatsReference(
    private val viewModel: DiaOneViewModel,
) : (Int) -> Unit {
    override fun invoke(days: Int) {
        viewModel.refreshStats(days)
    }
}
