/*
 * Holds a stored snapshot, its chart points and the time they were fetched.
 */
package ru.melraren.diaone.widget

import ru.melraren.diaone.data.GlucoseSnapshot
import ru.melraren.diaone.data.SugarPoint

internal data class WidgetGlucoseData(
    val snapshot: GlucoseSnapshot,
    val points: List<SugarPoint>,
    val fetchedAtMillis: Long,
)
