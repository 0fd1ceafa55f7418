/*
 * One shared instance serves as the content-type lambda for dashboard lists.
 */
package ru.melraren.diaone.ui

/**
 * Returns null for every item, so no item gets a content type.
 */
internal object DashboardItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
