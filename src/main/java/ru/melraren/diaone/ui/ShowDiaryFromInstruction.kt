/*
 * Wraps one view model's showDiary as a zero-argument function value for callback slots.
 */
package ru.melraren.diaone.ui

/**
 * Identical forwarding to other ShowDiary wrappers; equality is per instance.
 */
internal class ShowDiaryFromInstruction(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showDiary()
}
