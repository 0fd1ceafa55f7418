/*
 * Holds the settings screen's fixed labels as composable lambdas, each stored once in a singleton
 * so every composition passes the same instances. Button labels take a RowScope receiver and field
 * labels take none. Each lambda only emits a Text with fixed wording, and some of them also set a
 * smaller font size.
 */
package ru.melraren.diaone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Button and field labels of SettingsScreen.
// They avoid inline lambdas being allocated every recomposition.
internal object SettingsScreenLabels {
  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, so these values can be
   * passed there directly. Dropping the receiver would stop them fitting that slot.
   */
  internal val backToDiary: @Composable RowScope.() -> Unit = { Text(text = "← Дневник", fontSize = 11.sp) }

  /**
   * Labels without a receiver fit plain composable slots, such as a text field label.
   */
  internal val lowerLabel: @Composable () -> Unit = { Text(text = "Нижняя") }

  internal val lowerUnitLabel: @Composable () -> Unit = { Text(text = "ммоль/л", fontSize = 9.sp) }

  /**
   * Pairs with lowerLabel and names the upper end of the threshold range.
   */
  internal val upperLabel: @Composable () -> Unit = { Text(text = "Верхняя") }

  /**
   * Same text and size as lowerUnitLabel, but kept as a separate value.
   */
  internal val upperUnitLabel: @Composable () -> Unit = { Text(text = "ммоль/л", fontSize = 9.sp) }

  internal val saveThresholdsButton: @Composable RowScope.() -> Unit = { Text(text = "Сохранить пороги", fontSize = 11.sp) }

  internal val testSoundButton: @Composable RowScope.() -> Unit = { Text(text = "Проверить звук", fontSize = 11.sp) }

  /**
   * From here on the button labels set no font size, so they take their size from the surrounding
   * text style instead of the 11 sp used above.
   */
  internal val addToHomeButton: @Composable RowScope.() -> Unit = { Text(text = "Добавить на главный экран") }

  internal val downloadUpdateButton: @Composable RowScope.() -> Unit = { Text(text = "Скачать обновление") }

  internal val checkUpdatesButton: @Composable RowScope.() -> Unit = { Text(text = "Проверить обновления") }

  internal val clearCacheButton: @Composable RowScope.() -> Unit = { Text(text = "Очистить локальный кэш") }

  internal val unlockButton: @Composable RowScope.() -> Unit = { Text(text = "Разблокировать") }

  internal val logoutButton: @Composable RowScope.() -> Unit = { Text(text = "Выйти из аккаунта") }
}
