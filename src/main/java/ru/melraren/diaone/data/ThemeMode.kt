package ru.melraren.diaone.data

enum class ThemeMode {
    SYSTEM,
    DARK,
    LIGHT,
}
