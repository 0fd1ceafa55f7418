/*
 * Adapts the view model's ingredient delete into a Long callback for the ingredients screen.
 */
package ru.melraren.diaone.ui

/**
 * The id goes through unchecked; any validation belongs to the receiver.
 */
internal class DeleteIngredientReference(private val receiver: DiaOneViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) = receiver.deleteIngredient(id)
}
