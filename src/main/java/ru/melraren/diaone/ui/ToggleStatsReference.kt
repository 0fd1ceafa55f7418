/*
 * A function object that calls the view model's toggleStats each time it is invoked.
 */
package ru.melraren.diaone.ui

internal class ToggleStatsReference(
    private val viewModel: DiaOneViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleStats()
    }
}
