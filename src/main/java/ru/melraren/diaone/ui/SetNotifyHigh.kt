package ru.melraren.diaone.ui

/**
 * Forwards the Boolean to viewModel.setNotifyHigh as a one-argument callback.
 */
internal class SetNotifyHigh(
    private val viewModel: DiaOneViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.setNotifyHigh(enabled)
    }
}
