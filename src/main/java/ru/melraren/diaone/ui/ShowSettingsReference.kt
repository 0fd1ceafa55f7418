/*
 * Adapts showSettings to a no-argument function value bound to a single view model.
 */
package ru.melraren.diaone.ui

/**
 * Bound to one receiver; swapping view models needs a new instance.
 */
internal class ShowSettingsReference(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showSettings()
}
