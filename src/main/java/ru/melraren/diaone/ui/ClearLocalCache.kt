/*
 * Exposes viewModel.clearLocalCache as a () -> Unit callback holding only the view model.
 */
package ru.melraren.diaone.ui

internal class ClearLocalCache(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearLocalCache()
    }
}
