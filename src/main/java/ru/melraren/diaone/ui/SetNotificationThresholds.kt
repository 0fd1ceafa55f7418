package ru.melraren.diaone.ui

internal class SetNotificationThresholds(
    private val viewModel: DiaOneViewModel
) : Function2<Double, Double, Unit> {
    /**
     * Both Doubles share a type, so swapping low and high compiles. Neither value is range-checked
     * here.
     */
    override fun invoke(low: Double, high: Double) {
        viewModel.setNotificationThresholds(low, high)
    }
}
