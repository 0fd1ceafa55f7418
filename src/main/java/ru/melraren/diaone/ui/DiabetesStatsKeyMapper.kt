package ru.melraren.diaone.ui

public class DiabetesStatsKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Returns the key for the item at the given index.
     */
    override operator fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException when index lies outside items.
        return key(items[index])
    }
}
