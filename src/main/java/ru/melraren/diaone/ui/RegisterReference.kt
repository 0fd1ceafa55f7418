/*
 * Adapts the view model's register to a three-string function value so a form can hold it as a
 * callback; each call forwards all three strings.
 */
package ru.melraren.diaone.ui

/**
 * The three strings reach register() in this exact order; swapping breaks it.
 */
internal class RegisterReference(private val receiver: DiaOneViewModel) : (String, String, String) -> Unit {
    override fun invoke(username: String, password: String, passwordConfirm: String) = receiver.register(username, password, passwordConfirm)
}
