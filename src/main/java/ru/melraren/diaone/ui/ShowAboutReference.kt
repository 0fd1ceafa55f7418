/*
 * A function object that calls the view model's showAbout each time it is invoked.
 */
package ru.melraren.diaone.ui

internal class ShowAboutReference(
    private val viewModel: DiaOneViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showAbout()
    }
}
