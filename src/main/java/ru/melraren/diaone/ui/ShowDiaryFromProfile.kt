package ru.melraren.diaone.ui

import kotlin.jvm.functions.Function0

/**
 * Makes the same showDiary call as ShowDiaryFromInsulinEditor; only the class name differs.
 */
private class ShowDiaryFromProfile(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.showDiary()
    }
}
