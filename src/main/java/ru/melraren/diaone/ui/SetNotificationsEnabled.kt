package ru.melraren.diaone.ui

/**
 * Adapts viewModel.setNotificationsEnabled to a (Boolean) -> Unit callback and passes the flag
 * through.
 */
internal class SetNotificationsEnabled(
    private val viewModel: DiaOneViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.setNotificationsEnabled(enabled)
    }
}
