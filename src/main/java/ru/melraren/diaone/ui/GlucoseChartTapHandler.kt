/*
 * Handles taps on the glucose chart by selecting the nearest plotted item. On each tap it reads
 * the visible time window and sets up the plot-area insets. It then projects every visible sugar,
 * forecast, insulin and meal point to screen coordinates and stores the one closest to the tap in
 * selected. Sugar and forecast points are placed by their value, while insulin and meal markers
 * sit at fixed heights above the bottom edge.
 */
package ru.melraren.diaone.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import ru.melraren.diaone.data.GlucoseDashboard
import ru.melraren.diaone.data.SugarPoint

/**
 * currentMinTime and currentMaxTime are State objects read inside the tap callback, so a tap uses
 * the window visible at that moment rather than when the handler was created.
 */
internal class GlucoseChartTapHandler(
  private val currentMinTime: State<Long>,
  private val currentMaxTime: State<Long>,
  private val points: List<SugarPoint>,
  private val forecastPoints: List<SugarPoint>,
  private val data: GlucoseDashboard,
  private val minValue: Float,
  private val maxValue: Float,
  private val selected: MutableState<ChartSelection?>,
) : PointerInputEventHandler {
  /**
   * detectTapGestures keeps listening while pointer input is active and calls onTap once per tap,
   * with the position in this pointer scope's pixels.
   */
  override suspend fun PointerInputScope.invoke() {
    detectTapGestures(
      onTap = { tap ->
        val visibleMinTime = currentMinTime.value
        val visibleMaxTime = currentMaxTime.value
        val chartLeft = 38.dp.toPx()
        val chartRight = size.width.toFloat() - 8.dp.toPx()
        val chartTop = 10.dp.toPx()
        val chartBottom = size.height.toFloat() - 32.dp.toPx()
        val tapTargets = buildList {
          // Points outside the visible window are dropped, since their x would fall outside
          // chartLeft..chartRight.
          points
            .filter { it.timeMillis in visibleMinTime..visibleMaxTime }
            .forEach { point ->
              val x = timeToX(
                time = point.timeMillis,
                minimumTime = visibleMinTime,
                maximumTime = visibleMaxTime,
                chartLeft = chartLeft,
                chartRight = chartRight,
              )
              val y = valueToY(
                value = point.value.toFloat(),
                minimumValue = minValue,
                maximumValue = maxValue,
                chartBottom = chartBottom,
                chartTop = chartTop,
              )
              add(
                ChartSelection.sugar(
                  point.timeMillis,
                  point.value,
                  Offset(x, y),
                ),
              )
            }
          forecastPoints
            .filter { it.timeMillis in visibleMinTime..visibleMaxTime }
            .forEach { point ->
              val x = timeToX(
                time = point.timeMillis,
                minimumTime = visibleMinTime,
                maximumTime = visibleMaxTime,
                chartLeft = chartLeft,
                chartRight = chartRight,
              )
              val y = valueToY(
                value = point.value.toFloat(),
                minimumValue = minValue,
                maximumValue = maxValue,
                chartBottom = chartBottom,
                chartTop = chartTop,
              )
              add(
                ChartSelection.forecast(
                  point.timeMillis,
                  point.value,
                  Offset(x, y),
                ),
              )
            }

          // Insulin markers carry no glucose value, so only x comes from time and y is fixed 19 dp
          // above chartBottom.
          data.insulinPoints
            .filter { it.timeMillis in visibleMinTime..visibleMaxTime }
            .forEach { point ->
              val x = timeToX(
                time = point.timeMillis,
                minimumTime = visibleMinTime,
                maximumTime = visibleMaxTime,
                chartLeft = chartLeft,
                chartRight = chartRight,
              )
              add(
                ChartSelection.insulin(
                  point.timeMillis,
                  point.amount,
                  point.insulinType,
                  Offset(x, chartBottom - 19.dp.toPx()),
                ),
              )
            }

          // Meal markers sit 7 dp above chartBottom, lower on screen than the insulin row, and the
          // selection keeps the whole point.
          data.mealPoints
            .filter { it.timeMillis in visibleMinTime..visibleMaxTime }
            .forEach { point ->
              val x = timeToX(
                time = point.timeMillis,
                minimumTime = visibleMinTime,
                maximumTime = visibleMaxTime,
                chartLeft = chartLeft,
                chartRight = chartRight,
              )
              add(
                ChartSelection.meal(
                  point,
                  Offset(x, chartBottom - 7.dp.toPx()),
                ),
              )
            }
        }
        val closest = tapTargets.minByOrNull { target ->
          val dx = target.position.x - tap.x
          val dy = target.position.y - tap.y
          // Squared distance is enough to rank candidates, so no square root is taken. With no
          // visible targets, minByOrNull gives null, which clears the selection.
          dx * dx + dy * dy
        }
        selected.value = closest
      },
    )
  }
}

// Maps a timestamp linearly onto the horizontal chart range.
private fun timeToX(
  time: Long,
  minimumTime: Long,
  maximumTime: Long,
  chartLeft: Float,
  chartRight: Float,
): Float {
  // For a window of 0..1000 ms with chartLeft 38 and chartRight 338, time 250 maps to 38 + 0.25 ×
  // 300 = 113.
  return chartLeft + ((time - minimumTime).toDouble() / (maximumTime - minimumTime) * (chartRight - chartLeft)).toFloat()
}

// Maps a glucose value onto the vertical chart range, higher values closer to the top.
private fun valueToY(
  value: Float,
  minimumValue: Float,
  maximumValue: Float,
  chartBottom: Float,
  chartTop: Float,
): Float {
  // For values 2..12 with chartBottom 200 and chartTop 10, value 7 maps to 200 − 0.5 × 190 = 105,
  // halfway up the plot.
  return chartBottom - (value - minimumValue) / (maximumValue - minimumValue) * (chartBottom - chartTop)
}
