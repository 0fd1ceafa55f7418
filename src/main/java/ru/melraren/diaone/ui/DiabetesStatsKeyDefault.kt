package ru.melraren.diaone.ui

/**
 * Returns null for every item, so no item gets a key of its own.
 */
public object DiabetesStatsKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
