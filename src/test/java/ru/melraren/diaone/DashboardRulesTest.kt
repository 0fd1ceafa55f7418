/*
 * Checks glucoseFreshness on its own by mapping four reading times onto the freshness levels it
 * must return.
 */
package ru.melraren.diaone

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.melraren.diaone.ui.GlucoseFreshnessLevel
import ru.melraren.diaone.ui.glucoseFreshness

/** The card's rule for the age of the reading: freshness bounds. */
class DashboardRulesTest {
    @Test
    fun freshnessBoundsAreInclusive() {
        // now is 6,000,000 ms, and the ages are none, 10 min 59 s, 20 min and 21 min, so an age of
        // exactly 20 min is still DELAYED.
        val now = 100 * 60_000L
        assertEquals(
            listOf(GlucoseFreshnessLevel.UNKNOWN, GlucoseFreshnessLevel.FRESH, GlucoseFreshnessLevel.DELAYED, GlucoseFreshnessLevel.STALE),
            listOf(null, now - 10 * 60_000L - 59_000, now - 20 * 60_000L, now - 21 * 60_000L).map { glucoseFreshness(it, now).level },
        )
    }
}
