package ru.melraren.diaone.ui

import kotlin.jvm.functions.Function0

/**
 * Each invoke calls loadProfile again; nothing in this class caches the result.
 */
private class LoadProfile(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.loadProfile()
    }
}
