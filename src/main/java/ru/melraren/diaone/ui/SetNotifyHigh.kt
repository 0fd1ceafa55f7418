package ru.melraren.diaone.ui

import kotlin.jvm.functions.Function1

/**
 * Independent of SetNotifyLow; each flag goes to its own viewModel setter.
 */
private class SetNotifyHigh(
    private val viewModel: DiaOneViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        viewModel.setNotifyHigh(p1)
    }
}
