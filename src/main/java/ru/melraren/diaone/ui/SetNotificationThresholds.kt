package ru.melraren.diaone.ui

internal class SetNotificationThresholds(
    private val viewModel: DiaOneViewModel
) : Function2<Double, Double, Unit> {
    /**
     * Both Doubles share a type, so swapping p1 and p2 compiles. Neither value is range-checked
     * here.
     */
    override fun invoke(p1: Double, p2: Double) {
        viewModel.setNotificationThresholds(p1, p2)
    }
}
