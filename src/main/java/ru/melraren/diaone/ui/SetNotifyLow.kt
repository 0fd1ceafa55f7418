package ru.melraren.diaone.ui

/**
 * Only toggles this flag; threshold values are set through SetNotificationThresholds.
 */
internal class SetNotifyLow(
    private val viewModel: DiaOneViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        viewModel.setNotifyLow(p1)
    }
}
