/*
 * Exposes viewModel.loadProfile as a no-argument callback that returns Unit.
 */
package ru.melraren.diaone.ui

internal class LoadProfile(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.loadProfile()
    }
}
