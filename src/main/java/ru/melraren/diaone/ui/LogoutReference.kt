package ru.melraren.diaone.ui

/**
 * Callback that forwards to viewModel.logout and keeps the view model.
 */
private class LogoutReference(
    private val viewModel: DiaOneViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.logout()
    }
}
