/*
 * Wraps showRegistration as a zero-argument callback so it can be passed around as a plain
 * function value.
 */
package ru.melraren.diaone.ui

/**
 * Takes no arguments; forwards each call straight to the receiver.
 */
internal class ShowRegistrationReference(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showRegistration()
}
