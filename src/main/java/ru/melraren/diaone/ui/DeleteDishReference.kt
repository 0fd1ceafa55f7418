/*
 * Adapts the view model's dish delete into a Long callback for the dishes screen.
 */
package ru.melraren.diaone.ui

/**
 * The id is forwarded unchecked; zero or negative values also pass.
 */
internal class DeleteDishReference(private val receiver: DiaOneViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) = receiver.deleteDish(id)
}
