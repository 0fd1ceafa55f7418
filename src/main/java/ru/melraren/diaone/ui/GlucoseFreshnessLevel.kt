/*
 * Freshness buckets for a glucose reading; UNKNOWN means no usable timestamp.
 */
package ru.melraren.diaone.ui

enum class GlucoseFreshnessLevel {
    FRESH,
    DELAYED,
    STALE,
    UNKNOWN,
}
