/*
 * Adapts saveDish to a function value taking a DishDraft, so an editor can hold the save action as
 * a callback bound to one view model.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.DishDraft

/**
 * The draft is passed through unchanged, without copying or checking it.
 */
internal class SaveDishReference(private val receiver: DiaOneViewModel) : (DishDraft) -> Unit {
    override fun invoke(draft: DishDraft) = receiver.saveDish(draft)
}
