/*
 * Adapts the view model's loadIngredients to a no-argument function value that can be passed
 * wherever a callback is expected.
 */
package ru.melraren.diaone.ui

/**
 * Each invoke() repeats the load; it adds no guard against overlapping calls.
 */
internal class LoadIngredientsReference(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.loadIngredients()
}
