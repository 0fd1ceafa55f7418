/*
 * Enumerates the top-level screen identifiers, one constant per screen.
 */
package ru.melraren.diaone.ui

enum class AppScreen { DIARY, PROFILE, SETTINGS, INGREDIENTS, DISHES, INSTRUCTION, ABOUT, SUPPORT }
