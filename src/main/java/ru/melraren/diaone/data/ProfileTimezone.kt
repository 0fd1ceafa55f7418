package ru.melraren.diaone.data

/**
 * value is the zone id sent back on save; label is what the profile screen shows.
 */
data class ProfileTimezone(
    val value: String,
    val label: String
)
