package ru.melraren.diaone.ui

/**
 * Returns null for every item.
 */
private object IngredientsItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
