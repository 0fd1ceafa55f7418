/*
 * Returns null for every item, whatever the item is, for use as a default content type.
 */
package ru.melraren.diaone.ui

public object DishesContentTypeDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
