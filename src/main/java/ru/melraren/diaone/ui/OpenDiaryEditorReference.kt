/*
 * A function object that passes a diary id, which may be null, to the view model's
 * openDiaryEditor.
 */
package ru.melraren.diaone.ui

internal class OpenDiaryEditorReference(
    private val viewModel: DiaOneViewModel,
) : (Long?) -> Unit {
    override fun invoke(diaryId: Long?) {
        viewModel.openDiaryEditor(diaryId)
    }
}
