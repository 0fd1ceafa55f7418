package ru.melraren.diaone.ui

/**
 * Both strings pass in order p0 then p1; swapping them breaks login.
 */
internal class LoginRef6(private val receiver: DiaOneViewModel) : (String, String) -> Unit {
    override fun invoke(p0: String, p1: String) = receiver.login(p0, p1)
}
