/*
 * Quality figures for one forecast horizon given in minutes, where mae, rmse and improvement are
 * nullable, so each may be absent.
 */
package ru.melraren.diaone.data

data class ForecastHorizonQuality(
    val minutes: Int,
    val mae: Double?,
    val rmse: Double?,
    val improvement: Double?
)
