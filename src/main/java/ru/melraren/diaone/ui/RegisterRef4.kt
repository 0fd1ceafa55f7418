package ru.melraren.diaone.ui

/**
 * The three strings reach register() in this exact order; swapping breaks it.
 */
internal class RegisterRef4(private val receiver: DiaOneViewModel) : (String, String, String) -> Unit {
    override fun invoke(p0: String, p1: String, p2: String) = receiver.register(p0, p1, p2)
}
