/*
 * Holds the eight colors a theme supplies, and DiaOneTheme picks a dark or light instance.
 */
package ru.melraren.diaone.ui

import androidx.compose.ui.graphics.Color

data class DiaOnePalette(
    val space: Color,
    val panel: Color,
    val tableHeader: Color,
    val cyan: Color,
    val yellow: Color,
    val textPrimary: Color,
    val textMuted: Color,
    val error: Color,
)
