/*
 * Turns a list index into a key by applying key to the period at that index.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.DashboardPeriod

private class DashboardItemKey(
    private val key: (DashboardPeriod) -> Any?,
    private val items: List<DashboardPeriod>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
