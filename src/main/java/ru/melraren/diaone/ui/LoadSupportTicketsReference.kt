/*
 * Turns the view model's support-ticket load into a zero-argument function value that forwards
 * each call.
 */
package ru.melraren.diaone.ui

/**
 * No parameters; every call repeats the receiver's load with nothing cached.
 */
internal class LoadSupportTicketsReference(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.loadSupportTickets()
}
