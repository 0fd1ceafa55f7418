package ru.melraren.diaone.ui

/**
 * Argument order p0, p1, p2 must match sendSupportTicket's parameter order.
 */
internal class SendSupportTicketRef54(private val receiver: DiaOneViewModel) : (String, String, String) -> Unit {
    override fun invoke(p0: String, p1: String, p2: String) = receiver.sendSupportTicket(p0, p1, p2)
}
