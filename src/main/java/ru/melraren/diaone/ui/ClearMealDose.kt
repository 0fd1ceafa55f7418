/*
 * Exposes viewModel.clearMealDose as a () -> Unit callback, and invoking it forwards at once.
 */
package ru.melraren.diaone.ui

internal class ClearMealDose(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearMealDose()
    }
}
