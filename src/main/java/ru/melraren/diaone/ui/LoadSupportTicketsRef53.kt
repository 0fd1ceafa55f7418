package ru.melraren.diaone.ui

/**
 * No parameters; every call repeats the receiver's load with nothing cached.
 */
internal class LoadSupportTicketsRef53(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.loadSupportTickets()
}
