/*
 * Wraps the view model's loadDishes as a no-argument function value that forwards each call
 * unchanged.
 */
package ru.melraren.diaone.ui

/**
 * Holds no state of its own, so it can be invoked repeatedly.
 */
internal class LoadDishesReference(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.loadDishes()
}
