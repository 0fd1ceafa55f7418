/*
 * Turns horizontal drags on the glucose chart into a scroll of the visible time window, keeping
 * its length fixed. Each drag starts from the window held in currentMinTime and currentMaxTime,
 * moves it by every drag delta and clamps it inside fullMinTime..fullMaxTime. Each move consumes
 * the pointer change, clears the selection and reports the new range through onVisibleRange.
 */
package ru.melraren.diaone.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal class GlucoseChartDragHandler(
    private val currentMinTime: State<Long>,
    private val currentMaxTime: State<Long>,
    private val fullMaxTime: Long,
    private val fullMinTime: Long,
    private val onVisibleRange: (LongRange?) -> Unit,
    private val selected: MutableState<ChartSelection?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        var minTime = currentMinTime.value
        var maxTime = currentMaxTime.value
        detectHorizontalDragGestures(
            onDragStart = {
                minTime = currentMinTime.value
                maxTime = currentMaxTime.value
            },
            onHorizontalDrag = { change, dragAmount ->
                val width = (size.width.toFloat() - 46.dp.toPx()).coerceAtLeast(1f)
                val span = (maxTime - minTime).coerceAtLeast(1L)
                val fullSpan = (fullMaxTime - fullMinTime).coerceAtLeast(1L)
                // Nothing to scroll when the whole range is already visible
                if (span >= fullSpan) return@detectHorizontalDragGestures
                val shift = (-dragAmount / width * span).toLong()
                minTime = (minTime + shift).coerceIn(fullMinTime, fullMaxTime - span)
                maxTime = minTime + span
                change.consume()
                selected.value = null
                onVisibleRange(LongRange(minTime, maxTime))
            }
        )
    }
}
