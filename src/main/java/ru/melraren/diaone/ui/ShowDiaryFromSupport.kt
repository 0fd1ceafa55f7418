/*
 * A zero-argument function value that forwards every call to showDiary on its receiver.
 */
package ru.melraren.diaone.ui

/**
 * Any stored ShowDiaryFromSupport keeps its receiver alive for as long.
 */
internal class ShowDiaryFromSupport(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showDiary()
}
