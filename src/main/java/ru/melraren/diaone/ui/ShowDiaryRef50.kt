package ru.melraren.diaone.ui

/**
 * Identical forwarding to other ShowDiary wrappers; equality is per instance.
 */
private class ShowDiaryRef50(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showDiary()
}
