/*
 * Pairs a message string with a BackgroundJobStatus value in one result.
 */
package ru.melraren.diaone.data

data class JobRequestResult(
    val message: String,
    val job: BackgroundJobStatus
)
