/*
 * Forwards to viewModel.closeEditor, the same call CloseInsulinEditor makes, as a () -> Unit.
 */
package ru.melraren.diaone.ui

internal class CloseDiaryEditor(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeEditor()
    }
}
