/*
 * An exception that carries a numeric status code along with its message, for callers to inspect.
 */
package ru.melraren.diaone.data

class ApiException(val statusCode: Int, message: String) : Exception(message)
