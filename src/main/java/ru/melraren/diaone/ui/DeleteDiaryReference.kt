/*
 * A function object that passes a diary id to the view model's deleteDiary.
 */
package ru.melraren.diaone.ui

internal class DeleteDiaryReference(
    private val viewModel: DiaOneViewModel,
) : (Long) -> Unit {
    override fun invoke(diaryId: Long) {
        viewModel.deleteDiary(diaryId)
    }
}
