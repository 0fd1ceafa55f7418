/*
 * A flat diary record with date and time strings alongside timeMillis, foods as text, and nullable
 * sugar, insulin and xe.
 */
package ru.melraren.diaone.data

data class DiaryEntry(
    val id: Long,
    val recordType: String,
    val timeMillis: Long,
    val date: String,
    val time: String,
    val mealType: String,
    val sugar: Double?,
    val insulin: Double?,
    val xe: Double?,
    val dishes: String,
    val ingredients: String
)
