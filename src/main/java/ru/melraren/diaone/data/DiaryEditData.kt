/*
 * Holds the editable diary record fields; id and recommendationId default to null, and sugar may
 * be absent.
 */
package ru.melraren.diaone.data

data class DiaryEditData(
    val id: Long? = null,
    val date: String,
    val time: String,
    val mealTypeId: Long,
    val sugar: Double?,
    val ingredients: List<FoodAmount>,
    val dishes: List<FoodAmount>,
    val recommendationId: String? = null
)
