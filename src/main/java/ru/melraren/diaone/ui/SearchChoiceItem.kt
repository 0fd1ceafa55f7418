/*
 * Renders the entry at index i of a list of food options as a tappable row showing its name and
 * xePer100 value. The MutableState comes from the caller, so writing false to it after onSelect
 * changes the value the caller reads.
 */
package ru.melraren.diaone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import ru.melraren.diaone.data.FoodOption

/**
 * Draws one full-width button per option; a click reports the option id, then sets open to
 * false.
 */
internal class SearchChoiceItem(
    private val items: List<FoodOption>,
    private val onSelect: (Long) -> Unit,
    private val open: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or List.get throws IndexOutOfBoundsException.
        val option = items[i]
        TextButton(
            onClick = {
                onSelect(option.id)
                // closes the search choice popup
                open.value = false
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // With the name weighted 1f, it takes all the width left over and wraps, which keeps
            // the value label at the right edge; Top alignment lines both up with the first line
            // of a wrapped name.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(option.name, color = textPrimary, modifier = Modifier.weight(1f), textAlign = TextAlign.Start)
                // The xePer100 value is formatted by twoDecimals and followed by its unit suffix,
                // in a smaller 10sp font.
                Text("${twoDecimals(option.xePer100)} ХЕ/100г", color = yellow, fontSize = 10.sp)
            }
        }
    }
}
