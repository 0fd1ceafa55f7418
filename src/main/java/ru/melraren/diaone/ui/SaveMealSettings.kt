package ru.melraren.diaone.ui

internal class SaveMealSettings(
    private val viewModel: DiaOneViewModel
) : Function5<Double, Boolean, Boolean, Boolean, Map<String, Double>, Unit> {
    override fun invoke(
        p1: Double,
        p2: Boolean,
        p3: Boolean,
        p4: Boolean,
        p5: Map<String, Double>
    ) {
        // The three Booleans share a type, so reordering them still compiles but swaps which
        // setting each one sets.
        viewModel.saveMealSettings(
            p1,
            p2,
            p3,
            p4,
            p5
        )
    }
}
