/*
 * Binds one view model and forwards each call to its showDiary, acting as a no-argument callback.
 */
package ru.melraren.diaone.ui

/**
 * Separate class from ShowDiaryFromInstruction, so the two never compare equal.
 */
internal class ShowDiaryFromAbout(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showDiary()
}
