package ru.melraren.diaone.ui

/**
 * Bound to one receiver; swapping view models needs a new instance.
 */
internal class ShowSettingsRef6(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showSettings()
}
