package ru.melraren.diaone.ui

/**
 * Any stored ShowDiaryRef52 keeps its receiver alive for as long.
 */
internal class ShowDiaryRef52(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showDiary()
}
