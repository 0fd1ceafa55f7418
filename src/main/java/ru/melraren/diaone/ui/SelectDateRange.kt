/*
 * Adapts viewModel.selectDateRange to a (CustomDateRange) -> Unit callback, and the range passes
 * through without checks.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.CustomDateRange

internal class SelectDateRange(
    private val viewModel: DiaOneViewModel
) : Function1<CustomDateRange, Unit> {
    override fun invoke(range: CustomDateRange) {
        viewModel.selectDateRange(range)
    }
}
