package ru.melraren.diaone.ui

/**
 * Forwards the Boolean to viewModel.setNotifyLow as a one-argument callback.
 */
internal class SetNotifyLow(
    private val viewModel: DiaOneViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.setNotifyLow(enabled)
    }
}
