/*
 * Adapts showProfile to a no-argument function value that forwards each call unchanged.
 */
package ru.melraren.diaone.ui

/**
 * Keeps a strong reference to receiver while this callback is held.
 */
internal class ShowProfileReference(private val receiver: DiaOneViewModel) : () -> Unit {
    override fun invoke() = receiver.showProfile()
}
