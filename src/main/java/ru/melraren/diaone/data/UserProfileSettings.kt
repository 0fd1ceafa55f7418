/*
 * Profile values that carry only a flag for whether each password is set, not its text, plus a
 * list of ProfileTimezone entries.
 */
package ru.melraren.diaone.data

data class UserProfileSettings(
    val username: String,
    val cgmSource: String,
    val medtrumLogin: String,
    val medtrumPasswordSet: Boolean,
    val libreLogin: String,
    val librePasswordSet: Boolean,
    val libreRegion: String,
    val timezone: String,
    val timezones: List<ProfileTimezone>,
)
