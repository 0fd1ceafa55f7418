package ru.melraren.diaone.ui

/**
 * Callback that forwards to viewModel.toggleModelPanel and keeps the view model.
 */
private class ToggleModelPanelReference(
    private val viewModel: DiaOneViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleModelPanel()
    }
}
