/*
 * Click callback that passes the dish's id to the edit handler.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.DishSummary

internal class DishEditAction(
  private val onEdit: (Long) -> Unit,
  private val dish: DishSummary,
) : () -> Unit {
  override fun invoke() {
    onEdit(dish.id)
  }
}
