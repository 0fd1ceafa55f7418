/*
 * Wraps a per-option content-type function so it can be looked up by list index instead.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.FoodOption

internal class ItemContentTypeAt(
    private val contentType: (FoodOption) -> Any?,
    private val items: List<FoodOption>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
