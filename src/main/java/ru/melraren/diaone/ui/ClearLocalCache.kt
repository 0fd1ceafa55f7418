package ru.melraren.diaone.ui

import kotlin.jvm.functions.Function0

/**
 * No confirmation step here; invoking it calls clearLocalCache directly.
 */
private class ClearLocalCache(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearLocalCache()
    }
}
