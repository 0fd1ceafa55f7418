/*
 * Maps a reading to a band and decides whether to alert again.
 */
package ru.melraren.diaone.data

fun glucoseAlertBand(
    value: Double,
    low: Double,
    high: Double
): GlucoseAlertBand = when {
    // A value equal to a bound counts as IN_RANGE.
    value < low -> GlucoseAlertBand.LOW
    value > high -> GlucoseAlertBand.HIGH
    else -> GlucoseAlertBand.IN_RANGE
}

/**
 * A null previousBand always differs, so a first out-of-range band alerts.
 */
fun shouldRepeatGlucoseAlert(
    band: GlucoseAlertBand,
    previousBand: GlucoseAlertBand?,
    lastAlertAtMillis: Long,
    nowMillis: Long,
    repeatIntervalMillis: Long
): Boolean =
    band != GlucoseAlertBand.IN_RANGE &&
        (band != previousBand || nowMillis - lastAlertAtMillis >= repeatIntervalMillis)
