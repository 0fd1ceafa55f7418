/*
 * Maps a lazy-list index to a key by applying key to the ingredient at that index.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.IngredientItem

private class IngredientsItemKeyByIndex(
    private val key: (Any?) -> Any,
    private val items: List<IngredientItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
