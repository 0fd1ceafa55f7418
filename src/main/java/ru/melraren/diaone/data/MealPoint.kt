/*
 * Records one meal's time, xe amount, meal type, dish and speed.
 */
package ru.melraren.diaone.data

data class MealPoint(
    val timeMillis: Long,
    val xe: Double,
    val mealType: String,
    val dish: String,
    val speed: String
)
