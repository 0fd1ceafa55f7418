package ru.melraren.diaone.ui

/**
 * Callback that forwards to viewModel.refresh and keeps the view model.
 */
private class RefreshReference(
    private val viewModel: DiaOneViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
