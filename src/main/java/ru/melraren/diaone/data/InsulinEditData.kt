/*
 * Carries an insulin entry's date and time as strings, its dose and type code; id may be null.
 */
package ru.melraren.diaone.data

data class InsulinEditData(
    val id: Long? = null,
    val date: String,
    val time: String,
    val dose: Double,
    val insulinType: Int
)
