/*
 * Wraps a per-option key function so it can be looked up by list index.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.FoodOption

internal class ItemKeyAt(
    private val key: (FoodOption) -> Any?,
    private val items: List<FoodOption>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
