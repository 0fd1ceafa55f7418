package ru.melraren.diaone.ui

import kotlin.jvm.functions.Function0

/**
 * Calls logout as soon as it is invoked; nothing in this class asks first.
 */
private class Logout(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.logout()
    }
}
