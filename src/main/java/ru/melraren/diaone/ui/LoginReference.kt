/*
 * Exposes the view model's login as a two-string function value, forwarding both arguments
 * directly on every call.
 */
package ru.melraren.diaone.ui

/**
 * Both strings pass in order username then password; swapping them breaks login.
 */
internal class LoginReference(private val receiver: DiaOneViewModel) : (String, String) -> Unit {
    override fun invoke(username: String, password: String) = receiver.login(username, password)
}
