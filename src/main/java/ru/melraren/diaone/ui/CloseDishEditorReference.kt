/*
 * Adapts the view model's dish editor close into a plain callback for the dishes screen.
 */
package ru.melraren.diaone.ui

/**
 * Takes no arguments; nothing is saved here before the close call.
 */
internal class CloseDishEditorReference(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.closeDishEditor()
}
