/*
 * Click callback that marks a dish for deletion by storing it in shared state.
 */
package ru.melraren.diaone.ui

import androidx.compose.runtime.MutableState

import ru.melraren.diaone.data.DishSummary

internal class DishDeleteAction(
  private val dish: DishSummary,
  private val deleteTarget: MutableState<DishSummary?>,
) : () -> Unit {
  override fun invoke() {
    deleteTarget.value = dish
  }
}
