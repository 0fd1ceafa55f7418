package ru.melraren.diaone.ui

public class DishesTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Returns the content type for the item at the given index.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
