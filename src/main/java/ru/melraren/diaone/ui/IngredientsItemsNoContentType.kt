/*
 * A single shared function object, so every reference to it is the same instance and compares
 * equal.
 */
package ru.melraren.diaone.ui

/**
 * Returns null for every item.
 */
internal object IngredientsItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
