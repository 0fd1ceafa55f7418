/*
 * Handles two-finger pinch and pan on the glucose chart for one gesture, from the first down until
 * every pointer is lifted. The window is read once from the current states, then each event with
 * two or more pressed pointers rescales it around the pinch centroid, shifts it by the pan, clamps
 * it to the full range and reports it. A window covering nearly the whole range is reported as
 * null. Single-pointer events are read but left unconsumed.
 */
package ru.melraren.diaone.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.min

internal class GlucoseChartZoomHandler(
    private val fullMaxTime: Long,
    private val fullMinTime: Long,
    private val onVisibleRange: (LongRange?) -> Unit,
    private val currentMinTime: State<Long>,
    private val currentMaxTime: State<Long>,
    private val selected: MutableState<ChartSelection?>
) {
    suspend fun AwaitPointerEventScope.invoke() {
        // requireUnconsumed = false lets the gesture start even when another handler already
        // consumed the down event.
        awaitFirstDown(requireUnconsumed = false)
        var minTime = currentMinTime.value
        var maxTime = currentMaxTime.value
        while (true) {
            val event = awaitPointerEvent()
            val pressed = event.changes.filter { it.pressed }
            if (pressed.isEmpty()) break
            if (pressed.size >= 2) {
                val zoom = event.calculateZoom()
                val pan = event.calculatePan()
                // Events with no zoom and under half a pixel of horizontal pan change nothing.
                if (zoom != 1f || !(abs(pan.x) < 0.5f)) {
                    val centroid = pressed.map { it.position.x }.average().toFloat()
                    val left = 38.dp.toPx()
                    val width = (size.width.toFloat() - left - 8.dp.toPx()).coerceAtLeast(1f)
                    val fullSpan = (fullMaxTime - fullMinTime).coerceAtLeast(1L)
                    // Zooming in stops at a 15-minute window, or at the full span if the data
                    // covers less.
                    val minSpan = min(15L * 60_000L, fullSpan)
                    val currentSpan = (maxTime - minTime).coerceAtLeast(1L)
                    // A zoom above 1 shrinks the span. Example: a 60 min span with zoom 2 gives 30
                    // min, never less than minSpan.
                    val targetSpan = (currentSpan.toDouble() / zoom.toDouble())
                        .toLong()
                        .coerceIn(minSpan, fullSpan)
                    // Keep the time under the pinch centroid in place while zooming
                    val ratio = ((centroid - left) / width).coerceIn(0f, 1f)
                    // Example: minTime 0, span 60 min, centroid ratio 0.25 gives anchor 15 min;
                    // with targetSpan 30 min and no pan the new minTime is 15 - 7.5 = 7.5 min, so
                    // the anchor stays a quarter of the way across.
                    val anchor = minTime + (currentSpan * ratio).toLong()
                    // Pan is converted to time at the new scale and subtracted, so moving the
                    // fingers right shows earlier times.
                    val panShift = ((pan.x / width) * targetSpan).toLong()
                    minTime = (anchor - (ratio * targetSpan).toLong() - panShift)
                        .coerceIn(fullMinTime, maxOf(fullMinTime, fullMaxTime - targetSpan))
                    maxTime = minTime + targetSpan
                    event.changes.forEach { it.consume() }
                    selected.value = null
                    // Anything within 0.5% of the full span counts as fully zoomed out.
                    onVisibleRange(if (targetSpan >= fullSpan * 0.995) null else LongRange(minTime, maxTime))
                }
            }
        }
    }
}
