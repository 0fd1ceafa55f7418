/*
 * A function object that calls the view model's toggleModelPanel each time it is invoked.
 */
package ru.melraren.diaone.ui

internal class ToggleModelPanelReference(
    private val viewModel: DiaOneViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleModelPanel()
    }
}
