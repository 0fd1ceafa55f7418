/*
 * A function object that passes a day count to the view model's selectPercentileDays.
 */
package ru.melraren.diaone.ui

internal class SelectPercentileDaysReference(
    private val viewModel: DiaOneViewModel,
) : (Int) -> Unit {
    override fun invoke(days: Int) {
        viewModel.selectPercentileDays(days)
    }
}
