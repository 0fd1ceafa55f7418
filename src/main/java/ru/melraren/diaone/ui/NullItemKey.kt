package ru.melraren.diaone.ui

/**
 * Ignores its argument and always returns null for any item.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
