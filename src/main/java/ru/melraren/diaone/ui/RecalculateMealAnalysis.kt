/*
 * Adapts viewModel.recalculateMealAnalysis to a (DiaryEditData) -> Unit callback and passes the
 * edit data straight to the view model.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.DiaryEditData

internal class RecalculateMealAnalysis(
    private val viewModel: DiaOneViewModel
) : Function1<DiaryEditData, Unit> {
    override fun invoke(data: DiaryEditData) {
        viewModel.recalculateMealAnalysis(data)
    }
}
