package ru.melraren.diaone.ui

import ru.melraren.diaone.data.ThemeMode

/**
 * Adapts viewModel.setThemeMode to a (ThemeMode) -> Unit callback and forwards the chosen mode as
 * received.
 */
internal class SetThemeMode(
    private val viewModel: DiaOneViewModel
) : Function1<ThemeMode, Unit> {
    override fun invoke(mode: ThemeMode) {
        viewModel.setThemeMode(mode)
    }
}
