package ru.melraren.diaone.ui

/**
 * Same forwarding as ShowDiaryRef40; instances never share a receiver.
 */
internal class ShowDiaryRef45(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showDiary()
}
