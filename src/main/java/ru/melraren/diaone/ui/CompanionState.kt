/*
 * Enumerates four companion states: waiting, in range, low and high.
 */
package ru.melraren.diaone.ui

internal enum class CompanionState { WAITING, IN_RANGE, LOW, HIGH }
