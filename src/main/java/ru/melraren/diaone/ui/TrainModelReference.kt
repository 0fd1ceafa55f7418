/*
 * A function object that calls the view model's trainModel each time it is invoked.
 */
package ru.melraren.diaone.ui

internal class TrainModelReference(
    private val viewModel: DiaOneViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.trainModel()
    }
}
