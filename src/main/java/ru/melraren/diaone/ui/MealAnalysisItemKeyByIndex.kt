/*
 * Returns key(values[index]) as the lazy-list key for an index.
 */
package ru.melraren.diaone.ui

internal class MealAnalysisItemKeyByIndex(
    private val key: (Any?) -> Any,
    private val values: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(values[index])
}
