/*
 * A no-argument callback that sends every call to the bound view model's showDiary.
 */
package ru.melraren.diaone.ui

/**
 * Same forwarding as ShowDiaryFromIngredients; instances never share a receiver.
 */
internal class ShowDiaryFromDishes(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showDiary()
}
