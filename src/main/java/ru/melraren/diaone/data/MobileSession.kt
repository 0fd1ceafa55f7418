/*
 * Holds the access and refresh tokens, their expiry times as strings, and the username.
 */
package ru.melraren.diaone.data

data class MobileSession(
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresAt: String,
    val refreshExpiresAt: String,
    val username: String
)
