/*
 * Adapts saveIngredient to a function value taking an IngredientDraft, so an editor can hold the
 * save action as a callback bound to one view model.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.IngredientDraft

/**
 * The draft is passed through unchanged, without copying or checking it.
 */
internal class SaveIngredientReference(private val receiver: DiaOneViewModel) : (IngredientDraft) -> Unit {
    override fun invoke(draft: IngredientDraft) = receiver.saveIngredient(draft)
}
