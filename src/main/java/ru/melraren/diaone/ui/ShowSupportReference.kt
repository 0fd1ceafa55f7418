/*
 * A function object that calls the view model's showSupport each time it is invoked.
 */
package ru.melraren.diaone.ui

internal class ShowSupportReference(
    private val viewModel: DiaOneViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showSupport()
    }
}
