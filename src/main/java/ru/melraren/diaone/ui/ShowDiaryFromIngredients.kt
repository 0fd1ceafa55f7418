/*
 * A no-argument callback that forwards each invocation to showDiary on the bound view model.
 */
package ru.melraren.diaone.ui

/**
 * Binds one view model, so later calls reach that instance only.
 */
internal class ShowDiaryFromIngredients(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showDiary()
}
