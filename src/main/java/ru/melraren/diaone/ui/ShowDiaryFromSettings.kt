/*
 * Implements Function0 directly, so instances fit any no-argument callback slot, and each call
 * runs showDiary on the bound view model.
 */
package ru.melraren.diaone.ui

/**
 * Makes the same showDiary call as ShowDiaryFromProfile; only the class name differs.
 */
internal class ShowDiaryFromSettings(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.showDiary()
    }
}
