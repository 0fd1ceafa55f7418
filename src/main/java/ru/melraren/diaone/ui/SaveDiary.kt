/*
 * Adapts viewModel.saveDiary to a (DiaryEditData) -> Unit callback with no checks here.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.DiaryEditData

internal class SaveDiary(
    private val viewModel: DiaOneViewModel
) : Function1<DiaryEditData, Unit> {
    override fun invoke(data: DiaryEditData) {
        viewModel.saveDiary(data)
    }
}
