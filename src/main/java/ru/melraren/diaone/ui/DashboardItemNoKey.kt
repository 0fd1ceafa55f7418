package ru.melraren.diaone.ui

/**
 * Returns null for every item, so no item gets a key.
 */
internal object DashboardItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
