/*
 * Adapts viewModel.setBiometricEnabled to a (Boolean) -> Unit callback and passes the flag
 * through.
 */
package ru.melraren.diaone.ui

internal class SetBiometricEnabled(
    private val viewModel: DiaOneViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.setBiometricEnabled(enabled)
    }
}
