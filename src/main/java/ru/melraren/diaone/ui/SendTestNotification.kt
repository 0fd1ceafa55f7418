package ru.melraren.diaone.ui

import kotlin.jvm.functions.Function0

/**
 * Each invoke calls sendTestNotification again; nothing here limits repeated calls.
 */
private class SendTestNotification(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.sendTestNotification()
    }
}
