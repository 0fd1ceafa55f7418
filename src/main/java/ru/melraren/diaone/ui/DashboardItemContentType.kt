/*
 * Turns a list index into a content type by applying contentType to the period stored at that
 * index.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.DashboardPeriod

internal class DashboardItemContentType(
    private val contentType: (DashboardPeriod) -> Any?,
    private val items: List<DashboardPeriod>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
