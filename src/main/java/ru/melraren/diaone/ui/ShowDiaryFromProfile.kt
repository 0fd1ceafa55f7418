package ru.melraren.diaone.ui

/**
 * Makes the same showDiary call as ShowDiaryFromSettings; only the class name differs.
 */
internal class ShowDiaryFromProfile(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.showDiary()
    }
}
