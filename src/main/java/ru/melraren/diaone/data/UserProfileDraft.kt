/*
 * Immutable profile edit values; each of the two passwords defaults to empty and has its own clear
 * flag, false by default.
 */
package ru.melraren.diaone.data

data class UserProfileDraft(
    val cgmSource: String,
    val medtrumLogin: String,
    val medtrumPassword: String = "",
    val clearMedtrumPassword: Boolean = false,
    val libreLogin: String,
    val librePassword: String = "",
    val clearLibrePassword: Boolean = false,
    val libreRegion: String,
    val timezone: String,
)
