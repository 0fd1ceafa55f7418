package ru.melraren.diaone.data

/**
 * Thrown when no session is saved or the server rejected the refresh token.
 */
class SessionExpiredException : Exception("Сессия завершена. Войдите снова.")
