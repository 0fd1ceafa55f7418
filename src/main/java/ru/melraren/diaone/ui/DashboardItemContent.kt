/*
 * Draws one dashboard period button for a lazy list row. It looks up the period at the given index
 * and highlights the button when that period is the state's current one. Tapping the button passes
 * that period to onPeriod.
 */
package ru.melraren.diaone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.melraren.diaone.data.DashboardPeriod

internal class DashboardItemContent(
    private val items: List<DashboardPeriod>,
    private val state: DiaOneUiState,
    private val onPeriod: (DashboardPeriod) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val period = items[index]
        // A custom date range overrides the preset period. While a range is set, no preset button
        // looks selected: if the periods are equal but customDateRange is non-null, selected is
        // false.
        val selected = state.period == period && state.customDateRange == null
        Button(
            onClick = { onPeriod(period) },
            colors = ButtonDefaults.buttonColors(
                containerColor = if (selected) cyan else panel,
                contentColor = if (selected) Color.Black else textPrimary,
            ),
        ) {
            Text(
                text = period.label, fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
