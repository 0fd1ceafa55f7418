/*
 * Wraps viewModel.checkForUpdates as a no-argument function object returning Unit.
 */
package ru.melraren.diaone.ui

internal class CheckForUpdates(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.checkForUpdates()
    }
}
