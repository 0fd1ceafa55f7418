/*
 * Adapts viewModel.saveInsulin to an (InsulinEditData) -> Unit callback and forwards the argument
 * as received.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.InsulinEditData

internal class SaveInsulin(
    private val viewModel: DiaOneViewModel
) : Function1<InsulinEditData, Unit> {
    override fun invoke(data: InsulinEditData) {
        viewModel.saveInsulin(data)
    }
}
