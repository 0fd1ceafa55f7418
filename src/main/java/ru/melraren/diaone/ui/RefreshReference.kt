/*
 * A function object that calls the view model's refresh each time it is invoked.
 */
package ru.melraren.diaone.ui

internal class RefreshReference(
    private val viewModel: DiaOneViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
