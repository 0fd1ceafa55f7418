package ru.melraren.diaone.ui

import kotlin.jvm.functions.Function1

/**
 * Only toggles this flag; threshold values are set through SetNotificationThresholds.
 */
private class SetNotifyLow(
    private val viewModel: DiaOneViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        viewModel.setNotifyLow(p1)
    }
}
