/*
 * A function object that passes an insulin id to the view model's deleteInsulin.
 */
package ru.melraren.diaone.ui

internal class DeleteInsulinReference(
    private val viewModel: DiaOneViewModel,
) : (Long) -> Unit {
    override fun invoke(insulinId: Long) {
        viewModel.deleteInsulin(insulinId)
    }
}
