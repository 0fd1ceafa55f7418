/*
 * Gives the journal's end time: the chart's end for a custom range, otherwise the last millisecond
 * of today in zone.
 */
package ru.melraren.diaone.data

import java.time.Instant
import java.time.ZoneId

fun journalRangeEnd(
    chartRangeEndMillis: Long,
    customRange: CustomDateRange?,
    nowMillis: Long,
    zone: ZoneId,
): Long {
    // For example, now on day D yields the start of day D+1 minus one millisecond.
    return when {
        customRange != null -> chartRangeEndMillis
        else -> Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
            .plusDays(1)
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli() - 1
    }
}
