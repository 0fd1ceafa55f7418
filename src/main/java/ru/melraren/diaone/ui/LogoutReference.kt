/*
 * A function object that calls the view model's logout each time it is invoked.
 */
package ru.melraren.diaone.ui

internal class LogoutReference(
    private val viewModel: DiaOneViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.logout()
    }
}
