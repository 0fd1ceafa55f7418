package ru.melraren.diaone.ui

import kotlin.jvm.functions.Function0

/**
 * Nothing here throttles calls; each invoke calls checkForUpdates anew.
 */
private class CheckForUpdates(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.checkForUpdates()
    }
}
