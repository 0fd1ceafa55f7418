/*
 * A function object that passes a chosen dashboard period to the view model's selectPeriod.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.DashboardPeriod

internal class SelectPeriodReference(
    private val viewModel: DiaOneViewModel,
) : (DashboardPeriod) -> Unit {
    override fun invoke(period: DashboardPeriod) {
        viewModel.selectPeriod(period)
    }
}
