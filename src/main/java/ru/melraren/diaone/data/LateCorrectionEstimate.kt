/*
 * Carries a late correction result: optional dose, delay and time, plus a message.
 */
package ru.melraren.diaone.data

data class LateCorrectionEstimate(
    val dose: Double?,
    val afterMinutes: Int?,
    val atTime: String?,
    val message: String,
)
