package ru.melraren.diaone.data

/**
 * adminReply is blank until the support team answers.
 */
data class SupportTicket(
    val id: Long,
    val subject: String,
    val body: String,
    val statusDisplay: String,
    val adminReply: String
)
