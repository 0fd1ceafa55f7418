/*
 * A zero-argument function value whose every call runs showInstruction on the bound view model.
 */
package ru.melraren.diaone.ui

/**
 * Bound to one receiver; swapping view models needs a new instance.
 */
internal class ShowInstructionReference(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showInstruction()
}
