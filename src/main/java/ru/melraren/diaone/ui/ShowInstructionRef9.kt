package ru.melraren.diaone.ui

/**
 * Bound to one receiver; swapping view models needs a new instance.
 */
internal class ShowInstructionRef9(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showInstruction()
}
