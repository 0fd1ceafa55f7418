/*
 * Adapts the view model's showIngredients to a no-argument callback that forwards each call.
 */
package ru.melraren.diaone.ui

/**
 * Holds no state of its own, so repeated calls are independent.
 */
internal class ShowIngredientsReference(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showIngredients()
}
