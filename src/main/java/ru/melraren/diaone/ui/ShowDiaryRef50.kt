package ru.melraren.diaone.ui

/**
 * Identical forwarding to other ShowDiary wrappers; equality is per instance.
 */
internal class ShowDiaryRef50(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showDiary()
}
