/*
 * A function object that calls the view model's toggleMealAnalysis each time it is invoked.
 */
package ru.melraren.diaone.ui

internal class ToggleMealAnalysisReference(
    private val viewModel: DiaOneViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleMealAnalysis()
    }
}
