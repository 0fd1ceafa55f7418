/*
 * Enumerates the connection states the UI can report, including cached and expired-session cases.
 */
package ru.melraren.diaone.ui

enum class ConnectionStatus { WAITING, ONLINE, CACHED, OFFLINE, SERVER_ERROR, SESSION_EXPIRED }
