/*
 * Describes a selected chart point: its series, time, numeric value, display title and detail
 * line, color and on-screen position. Each companion factory fills these fields for one series,
 * with fixed Russian titles and colors.
 */
package ru.melraren.diaone.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import ru.melraren.diaone.data.MealPoint

internal data class ChartSelection(
    val kind: ChartKind,
    val timeMillis: Long,
    val value: Double,
    val title: String,
    val detail: String,
    val color: Color,
    val position: Offset,
) {
    companion object {
        fun sugar(time: Long, value: Double, position: Offset) = ChartSelection(
            ChartKind.SUGAR, time, value,
            "Сахар: ${oneDecimal(value)} ммоль/л", "Измерение глюкозы",
            Cyan, position,
        )

        fun forecast(time: Long, value: Double, position: Offset) = ChartSelection(
            ChartKind.FORECAST, time, value,
            "Прогноз: ${oneDecimal(value)} ммоль/л", "Расчёт XGBoost + CatBoost",
            Yellow, position,
        )

        /**
         * The amount becomes the value, and the detail and color both come from the type code.
         */
        fun insulin(time: Long, amount: Double, type: Int, position: Offset) = ChartSelection(
            ChartKind.INSULIN, time, amount,
            "Инсулин: ${oneDecimal(amount)} ед.", insulinTypeName(type),
            insulinColor(type), position,
        )

        /**
         * The detail joins only the non-blank dish and speed with " · ". For example, dish "Каша"
         * with a blank speed gives just "Каша".
         */
        fun meal(point: MealPoint, position: Offset) = ChartSelection(
            ChartKind.MEAL, point.timeMillis, point.xe,
            "${point.mealType}: ${twoDecimals(point.xe)} ХЕ",
            listOf(point.dish, point.speed).filter { it.isNotBlank() }.joinToString(" · "),
            Yellow, position,
        )
    }
}
