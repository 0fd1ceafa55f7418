/*
 * Adapts openDishEditor to a one-argument function value that takes an optional dish id and
 * forwards it.
 */
package ru.melraren.diaone.ui

/**
 * A null id is forwarded as is, not replaced by a default.
 */
internal class OpenDishEditorReference(private val receiver: DiaOneViewModel) : (Long?) -> Unit {
    override fun invoke(id: Long?) = receiver.openDishEditor(id)
}
