/*
 * Maps a lazy-list index to a content type by applying contentType to the ingredient at that
 * index.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.IngredientItem

internal class IngredientsItemContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<IngredientItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
