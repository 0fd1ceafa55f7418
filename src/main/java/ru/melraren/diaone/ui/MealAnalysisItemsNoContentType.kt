/*
 * A shared singleton function mapping any value to null; every reference is the same instance.
 */
package ru.melraren.diaone.ui

/**
 * Returns null for every value.
 */
internal object MealAnalysisItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
