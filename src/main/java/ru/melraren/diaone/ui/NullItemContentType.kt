/*
 * A singleton function value typed Any? to Any?; its one instance is reused wherever it is passed.
 */
package ru.melraren.diaone.ui

/**
 * Ignores its argument and always returns null for any item.
 */
internal object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
