/*
 * Adapts sendSupportTicket to a three-string function value so a support form can hold the send
 * action as a callback bound to one view model.
 */
package ru.melraren.diaone.ui

/**
 * Argument order category, subject, body must match sendSupportTicket's parameter order.
 */
internal class SendSupportTicketReference(private val receiver: DiaOneViewModel) : (String, String, String) -> Unit {
    override fun invoke(category: String, subject: String, body: String) = receiver.sendSupportTicket(category, subject, body)
}
