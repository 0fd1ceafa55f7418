/*
 * Adapts viewModel.requestMealDose to a (DiaryEditData) -> Unit callback and hands the received
 * data straight through.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.DiaryEditData

internal class RequestMealDose(
    private val viewModel: DiaOneViewModel
) : Function1<DiaryEditData, Unit> {
    override fun invoke(data: DiaryEditData) {
        viewModel.requestMealDose(data)
    }
}
