/*
 * Exposes viewModel.logout as a () -> Unit callback, and each invoke makes one call.
 */
package ru.melraren.diaone.ui

internal class Logout(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.logout()
    }
}
