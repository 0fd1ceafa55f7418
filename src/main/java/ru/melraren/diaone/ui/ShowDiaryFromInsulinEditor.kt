package ru.melraren.diaone.ui

import kotlin.jvm.functions.Function0

/**
 * Makes the same showDiary call as ShowDiaryFromProfile; only the class name differs.
 */
private class ShowDiaryFromInsulinEditor(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.showDiary()
    }
}
