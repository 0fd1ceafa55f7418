/*
 * Bands for a glucose value: below, within or above range.
 */
package ru.melraren.diaone.data

enum class GlucoseAlertBand {
    LOW,
    IN_RANGE,
    HIGH
}
