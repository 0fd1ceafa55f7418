/*
 * Looks up values[index] and returns contentType of it as the lazy-list content type.
 */
package ru.melraren.diaone.ui

internal class MealAnalysisItemContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val values: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(values[index])
}
