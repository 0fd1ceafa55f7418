package ru.melraren.diaone.ui

/**
 * Takes no arguments; nothing is saved here before the close call.
 */
internal class CloseIngredientEditorRef55(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.closeIngredientEditor()
}
