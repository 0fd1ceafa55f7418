package ru.melraren.diaone.ui

public class DishesKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Returns the key for the item at the given index.
     */
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
