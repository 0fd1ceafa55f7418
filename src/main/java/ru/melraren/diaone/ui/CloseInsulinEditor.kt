/*
 * Forwards to viewModel.closeEditor, shared with CloseDiaryEditor, as a () -> Unit callback.
 */
package ru.melraren.diaone.ui

internal class CloseInsulinEditor(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeEditor()
    }
}
