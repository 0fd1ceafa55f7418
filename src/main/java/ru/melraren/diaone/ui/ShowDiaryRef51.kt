package ru.melraren.diaone.ui

/**
 * Separate class from ShowDiaryRef50, so the two never compare equal.
 */
internal class ShowDiaryRef51(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showDiary()
}
