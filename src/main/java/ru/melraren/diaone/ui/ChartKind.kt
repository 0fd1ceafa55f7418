/*
 * Tags which chart series a ChartSelection point came from.
 */
package ru.melraren.diaone.ui

internal enum class ChartKind { SUGAR, FORECAST, INSULIN, MEAL }
