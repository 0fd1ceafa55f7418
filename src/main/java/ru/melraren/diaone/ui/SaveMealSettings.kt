/*
 * Adapts viewModel.saveMealSettings to a five-argument function object, so a caller passes target
 * glucose, three flags and a manual coefficient map in one call.
 */
package ru.melraren.diaone.ui

internal class SaveMealSettings(
    private val viewModel: DiaOneViewModel
) : Function5<Double, Boolean, Boolean, Boolean, Map<String, Double>, Unit> {
    override fun invoke(
        targetGlucose: Double,
        recommendationsEnabled: Boolean,
        lateCorrectionEnabled: Boolean,
        clearManualCoefficients: Boolean,
        manualUk: Map<String, Double>
    ) {
        // Arguments keep the invoke order, and the three Booleans share a type, so a swap still
        // compiles.
        viewModel.saveMealSettings(
            targetGlucose,
            recommendationsEnabled,
            lateCorrectionEnabled,
            clearManualCoefficients,
            manualUk
        )
    }
}
