/*
 * Adapts openIngredientEditor to a function value that takes an optional IngredientItem, so
 * callers can pass it as a callback and each call reaches the bound view model.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.IngredientItem

/**
 * A null item is forwarded unchanged rather than filtered out here.
 */
internal class OpenIngredientEditorReference(private val receiver: DiaOneViewModel) : (IngredientItem?) -> Unit {
    override fun invoke(item: IngredientItem?) = receiver.openIngredientEditor(item)
}
