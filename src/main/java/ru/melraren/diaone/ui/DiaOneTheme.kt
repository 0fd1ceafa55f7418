/*
 * Picks the dark or light palette from the theme mode and publishes it through the top-level
 * activeDiaOnePalette. It then wraps the content in a MaterialTheme whose color scheme is built
 * from that palette. The global is assigned as a side effect during composition, so readers see
 * the most recently composed theme. Before any composition it holds the dark palette.
 */
package ru.melraren.diaone.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.melraren.diaone.data.ThemeMode

private val DarkPalette = DiaOnePalette(
    space = Color(0xFF050914),
    panel = Color(0xFF091522),
    tableHeader = Color(0xFF0D1D2B),
    cyan = Color(0xFF00F2FF),
    yellow = Color(0xFFFFC83D),
    textPrimary = Color(0xFFF4F7FA),
    textMuted = Color(0xFF8FA7BD),
    error = Color(0xFFFF5B6E),
)

private val LightPalette = DiaOnePalette(
    space = Color(0xFFF1F6FA),
    panel = Color(0xFFFFFFFF),
    tableHeader = Color(0xFFDCE9F0),
    cyan = Color(0xFF00B8C8),
    yellow = Color(0xFFE59A00),
    textPrimary = Color(0xFF102332),
    textMuted = Color(0xFF587083),
    error = Color(0xFFC92F48),
)

/**
 * Writable only inside this file, and DiaOneTheme reassigns it on every composition.
 */
var activeDiaOnePalette: DiaOnePalette = DarkPalette
    private set

@Composable
fun DiaOneTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    // With SYSTEM the choice follows the device setting, so it can flip on recomposition when that
    // setting changes.
    val dark = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
    }
    val palette = if (dark) DarkPalette else LightPalette
    // This is assigned before the content composes, so content reading the global gets the same
    // palette the scheme uses.
    activeDiaOnePalette = palette

    val scheme = if (dark) {
        darkColorScheme(
            primary = palette.cyan,
            onPrimary = Color.Black,
            background = palette.space,
            surface = palette.panel,
            onBackground = palette.textPrimary,
            onSurface = palette.textPrimary,
            error = palette.error,
        )
    } else {
        // Unlike the dark scheme, the light primary is a fixed color rather than the palette's
        // cyan, and white text sits on it.
        lightColorScheme(
            primary = Color(0xFF007C89),
            onPrimary = Color.White,
            background = palette.space,
            surface = palette.panel,
            onBackground = palette.textPrimary,
            onSurface = palette.textPrimary,
            error = palette.error,
        )
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
