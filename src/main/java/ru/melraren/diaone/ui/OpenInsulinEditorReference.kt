/*
 * A function object that passes an insulin id, which may be null, to the view model's
 * openInsulinEditor.
 */
package ru.melraren.diaone.ui

internal class OpenInsulinEditorReference(
    private val viewModel: DiaOneViewModel,
) : (Long?) -> Unit {
    override fun invoke(insulinId: Long?) {
        viewModel.openInsulinEditor(insulinId)
    }
}
