/*
 * A single stateless instance of the function type (Any?) -> Any?, usable wherever such a
 * content-type function is expected.
 */
package ru.melraren.diaone.ui

/**
 * Returns null for every item, so no item gets a content type of its own.
 */
public object DiabetesStatsContentTypeDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
