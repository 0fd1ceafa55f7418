/*
 * Exposes viewModel.recalculateMealAnalysisPanel as a no-argument callback, unlike
 * RecalculateMealAnalysis, which takes data.
 */
package ru.melraren.diaone.ui

internal class RecalculateMealAnalysisPanel(
    private val viewModel: DiaOneViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.recalculateMealAnalysisPanel()
    }
}
