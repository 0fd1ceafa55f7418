/*
 * A job record whose `active` flag is true only when the status is exactly "queued" or "running".
 */
package ru.melraren.diaone.data

data class BackgroundJobStatus(
    val id: Long,
    val kind: String,
    val status: String,
    val error: String? = null
) {
    val active: Boolean
        get() = status == "queued" || status == "running"
}
