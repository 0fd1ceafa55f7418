/*
 * A function object that calls the view model's unlockDevice each time it is invoked.
 */
package ru.melraren.diaone.ui

internal class UnlockDeviceReference(
    private val viewModel: DiaOneViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.unlockDevice()
    }
}
