/*
 * Forwards a minutes Int to viewModel.setBiometricTimeout with no range check here.
 */
package ru.melraren.diaone.ui

internal class SetBiometricTimeout(
    private val viewModel: DiaOneViewModel
) : Function1<Int, Unit> {
    override fun invoke(minutes: Int) {
        viewModel.setBiometricTimeout(minutes)
    }
}
