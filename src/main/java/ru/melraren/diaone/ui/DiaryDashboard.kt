/*
 * Builds the diary's dashboard column: an update notice for newer builds, the current-glucose
 * card, period buttons, a custom date-range form, percentile-corridor buttons and, when dashboard
 * data exists, the glucose chart. DiaryDashboard reads everything from DiaOneUiState and routes
 * user choices back to DiaOneViewModel through wrapper objects built around it. The chart keeps
 * its zoom window and tapped selection in remembered state keyed on the chosen period and range.
 * It shares that state with the tap, drag and zoom handlers, and it maps times and values to
 * pixels through xOf and yOf.
 */
package ru.melraren.diaone.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import ru.melraren.diaone.BuildConfig
import ru.melraren.diaone.data.AppUpdateInfo
import ru.melraren.diaone.data.CustomDateRange
import ru.melraren.diaone.data.DashboardPeriod
import ru.melraren.diaone.data.GlucoseDashboard
import ru.melraren.diaone.data.PercentilePoint
import ru.melraren.diaone.ui.DiaOneAppLabels as L

// The diary screen's dashboard: update notice, glucose card, period / date range / corridor choice and the chart.

/** The card's range state: 3.9–10.0 mmol/L is in range, the limits included (as on the widget). */
internal fun companionState(value: Double?) = when {
    // A null reading is checked first, so the comparisons below see only a number.
    value == null -> CompanionState.WAITING
    // The comparisons are strict: 3.9 and 10.0 both fall through to IN_RANGE, while 3.89 is LOW
    // and 10.01 is HIGH.
    value < 3.9 -> CompanionState.LOW
    value > 10.0 -> CompanionState.HIGH
    else -> CompanionState.IN_RANGE
}

/**
 * This is a getter, so each read picks up the current activeDiaOnePalette rather than a value
 * fixed at first use.
 */
private val muted get() = activeDiaOnePalette.textMuted
/**
 * A new SimpleDateFormat is built on every call, so no formatter instance is shared. The output
 * follows the device's default locale and time zone, and the default pattern gives day.month
 * hour:minute.
 */
private fun clock(millis: Long, pattern: String = "dd.MM HH:mm") = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

@Composable
internal fun DiaryDashboard(state: DiaOneUiState, viewModel: DiaOneViewModel) {
    // Children stack in this order with 8dp gaps. The chart gets period and custom range as one
    // pair, used as its remember key, so changing either resets its zoom and selection.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        UpdateNotice(state.updateInfo)
        GlucoseCard(state, RefreshReference(viewModel))
        PeriodButtons(state, SelectPeriodReference(viewModel))
        DateRangeFields(state.customDateRange, SelectDateRange(viewModel))
        CorridorButtons(state.percentileDays, SelectPercentileDaysReference(viewModel))
        state.dashboard?.let { GlucoseChart(it, state.percentileDays, state.period to state.customDateRange) }
    }
}

@Composable
private fun UpdateNotice(info: AppUpdateInfo?) {
    // Nothing is shown without update info, or when its versionCode is not above this build's
    // VERSION_CODE. An equal versionCode hides the notice.
    if (info == null || info.versionCode <= BuildConfig.VERSION_CODE) return
    val uriHandler = LocalUriHandler.current
    Row(
        Modifier.fillMaxWidth().background(panel, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Доступна версия ${info.versionName}", Modifier.weight(1f), color = yellow, fontSize = 12.sp)
        // A tap passes downloadUrl to the composition's UriHandler, and the app keeps no other
        // state for the download.
        Button({ uriHandler.openUri(info.downloadUrl) }, Modifier.testTag("download_update"), content = L.downloadUpdateButton)
    }
}

@Composable
private fun GlucoseCard(state: DiaOneUiState, onRefresh: () -> Unit) {
    val glucose = state.glucose
    // The color follows companionState: muted with no reading, ErrorRed below 3.9, yellow above
    // 10.0 and cyan in between.
    val color = when (companionState(glucose?.currentValue)) {
        CompanionState.WAITING -> muted
        CompanionState.IN_RANGE -> cyan
        CompanionState.LOW -> ErrorRed
        CompanionState.HIGH -> yellow
    }
    // A custom range may lie in the past: its last point says nothing of the current reading's age.
    val latest = state.dashboard?.sugarPoints?.maxOfOrNull { it.timeMillis }?.takeIf { state.customDateRange == null }
    // latest is null for a custom range or when there are no sugar points, and glucoseFreshness
    // then receives that null together with the current time.
    val freshness = glucoseFreshness(latest, System.currentTimeMillis())
    // A saved-at suffix is built only when a cache time exists. Otherwise orEmpty leaves no
    // suffix.
    val cached = state.cachedAtMillis?.let { " · сохранено ${clock(it)}" }.orEmpty()
    // This when is an expression with no else branch, so it must name every ConnectionStatus, and
    // a new status needs its own message here. Only CACHED, OFFLINE and SERVER_ERROR append the
    // saved-at suffix.
    val status = when (state.connectionStatus) {
        ConnectionStatus.WAITING -> "Ожидание данных"
        ConnectionStatus.ONLINE -> "В сети · обновлено ${state.refreshedAt}"
        ConnectionStatus.CACHED -> "Сохранённые данные$cached"
        ConnectionStatus.OFFLINE -> "Нет сети$cached"
        ConnectionStatus.SERVER_ERROR -> "Ошибка сервера$cached"
        ConnectionStatus.SESSION_EXPIRED -> "Сессия завершена"
    }
    Column(Modifier.fillMaxWidth().background(panel, RoundedCornerShape(14.dp)).padding(12.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            // The reading is formatted by oneDecimal. With no reading a dash is shown, in the
            // muted color that WAITING selects.
            Text(glucose?.currentValue?.let(::oneDecimal) ?: "—", Modifier.testTag("current_glucose"), color, fontSize = 44.sp, fontWeight = FontWeight.Black)
            Text(" ${glucose?.trendArrow.orEmpty()} ммоль/л", Modifier.weight(1f).testTag("glucose_trend"), color, fontSize = 16.sp)
            // The button is disabled while a refresh runs and shows a 16dp spinner instead of the
            // arrow, so this button cannot start a second refresh meanwhile.
            OutlinedButton(onRefresh, Modifier.testTag("refresh_dashboard"), enabled = !state.refreshInProgress) {
                if (state.refreshInProgress) CircularProgressIndicator(Modifier.size(16.dp), color = cyan, strokeWidth = 2.dp) else Text("↻")
            }
        }
        // Only DELAYED and STALE get warning colors. Every other freshness level stays muted.
        val freshColor = when (freshness.level) {
            GlucoseFreshnessLevel.DELAYED -> yellow
            GlucoseFreshnessLevel.STALE -> ErrorRed
            else -> muted
        }
        Text(freshness.message, color = freshColor, fontSize = 11.sp)
        glucose?.forecastValue?.let { Text("Прогноз: ${oneDecimal(it)} ммоль/л", color = yellow, fontSize = 11.sp) }
        state.dashboard?.let { data ->
            val cv = data.historicalCv?.let { "CV ${oneDecimal(it)}%" }
            val gmi = data.historicalGmi?.let { "GMI ${oneDecimal(it)}%" }
            // CV and GMI each appear only when present, and the line is skipped when both are
            // null. With only GMI there is one item and no separator.
            listOfNotNull(cv, gmi).takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · "), color = muted, fontSize = 11.sp) }
        }
        Text(status, Modifier.testTag("connection_status"), muted, fontSize = 11.sp)
        state.error?.let { Text(it, Modifier.testTag("dashboard_error"), ErrorRed, fontSize = 12.sp) }
    }
}

@Composable
private fun PeriodButtons(state: DiaOneUiState, onPeriod: (DashboardPeriod) -> Unit) {
    val periods = DashboardPeriod.entries
    // The content object is built once per composition, and each item calls it with that item's
    // LazyItemScope and index into DashboardPeriod.entries.
    val content = DashboardItemContent(periods, state, onPeriod)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The periods carry no key: only the content-type mapper is handed on.
        items(periods.size, null, DashboardItemContentType(DashboardItemNoContentType, periods)) { content(this, it) }
    }
}

@Composable
private fun DateRangeFields(range: CustomDateRange?, onRange: (CustomDateRange) -> Unit) {
    // remember is keyed on range, so both field texts reset whenever a different range is applied.
    // With no range they start at yesterday and today in ISO yyyy-MM-dd form.
    var start by remember(range) { mutableStateOf((range?.startDate ?: LocalDate.now().minusDays(1)).toString()) }
    var end by remember(range) { mutableStateOf((range?.endDate ?: LocalDate.now()).toString()) }
    // A parse failure becomes null instead of throwing, and trim ignores surrounding spaces. An
    // empty or partial date therefore disables the apply button.
    val from = runCatching { LocalDate.parse(start.trim()) }.getOrNull()
    val to = runCatching { LocalDate.parse(end.trim()) }.getOrNull()
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(start, { start = it }, Modifier.weight(1f).testTag("range_start"), label = { Text("С (ГГГГ-ММ-ДД)") }, singleLine = true, textStyle = TextStyle(fontSize = 12.sp))
        OutlinedTextField(end, { end = it }, Modifier.weight(1f).testTag("range_end"), label = { Text("По") }, singleLine = true, textStyle = TextStyle(fontSize = 12.sp))
        // The button is enabled only when both dates parse and start is not after end, which is
        // why the !! calls hold on click. Equal start and end dates pass.
        Button(
            { onRange(CustomDateRange(from!!, to!!)) }, Modifier.testTag("range_apply"),
            enabled = from != null && to != null && !from.isAfter(to),
            colors = ButtonDefaults.buttonColors(containerColor = cyan), content = L.rangeApplyButton,
        )
    }
}

@Composable
private fun CorridorButtons(selectedDays: Int?, onDays: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Коридор", color = muted, fontSize = 11.sp)
        // The corridor lengths are fixed at 7, 14 and 21 days. A selectedDays of null, or any
        // other value, leaves every button unselected.
        listOf(7, 14, 21).forEach { days ->
            val selected = selectedDays == days
            // A selected button is cyan with black text, and the others use the panel color with
            // primary text. A tap reports its days even when that length is already selected.
            Button(
                { onDays(days) }, Modifier.testTag("corridor_$days"),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (selected) cyan else panel, contentColor = if (selected) Color.Black else textPrimary,
                ),
            ) { Text("$days дн.", fontSize = 12.sp) }
        }
    }
}

/**
 * This is a linear map from time to x. With min 0, max 100, left 0 and right 200, a time of 25
 * gives 50. The span is held at 1 or more so equal bounds do not divide by zero, and times outside
 * the window land beyond left or right.
 */
private fun xOf(time: Long, min: Long, max: Long, left: Float, right: Float) =
    left + ((time - min).toDouble() / (max - min).coerceAtLeast(1L) * (right - left)).toFloat()

/**
 * Screen y grows downward, hence bottom minus the scaled value. With min 2, max 14, bottom 200 and
 * top 20, a value of 8 gives 200 - 6/12*180 = 110. GlucoseChart passes min 2 and max of at least
 * 14.
 */
private fun yOf(value: Double, min: Float, max: Float, bottom: Float, top: Float) =
    bottom - (value.toFloat() - min) / (max - min) * (bottom - top)

@Composable
private fun GlucoseChart(data: GlucoseDashboard, percentileDays: Int?, window: Any) {
    // Forecast points are included so the time span and the value ceiling cover them as well as
    // the measured sugar.
    val all = data.sugarPoints + data.forecastPoints
    // The start is the dashboard's range start when that is positive, else the earliest point,
    // else 0.
    val fullMinTime = data.rangeStartMillis.takeIf { it > 0 } ?: all.minOfOrNull { it.timeMillis } ?: 0L
    // The end is the latest of the range end, the last point and start + 1, so the span is at
    // least 1 ms even with no data.
    val fullMaxTime = maxOf(data.rangeEndMillis, all.maxOfOrNull { it.timeMillis } ?: 0L, fullMinTime + 1)
    // The corridor band needs a chosen corridor length and non-empty 10th-percentile data. Both
    // bands are then drawn, and the caption below appears.
    val band = percentileDays != null && data.percentile10.isNotEmpty()
    val minValue = 2f
    // The value axis runs from 2 to at least 14 and grows to 1 above the highest sugar, forecast
    // or 90th-percentile value. A peak of 17.2 gives 18.2.
    val maxValue = maxOf(14f, (all.map { it.value } + data.percentile90.map { it.value }).maxOrNull()?.toFloat()?.plus(1f) ?: 0f)
    // The window the gestures chose; null shows the whole range. A new period or range starts whole again.
    var visible by remember(window) { mutableStateOf<LongRange?>(null) }
    // The selection uses the same remember key, so it also clears on a new period or range. It is
    // shared with the gesture handlers and read when drawing.
    val selected: MutableState<ChartSelection?> = remember(window) { mutableStateOf(null) }
    // rememberUpdatedState keeps one State object whose value tracks the current window, so
    // pointer handlers holding it read fresh bounds.
    val minTime = rememberUpdatedState(visible?.first ?: fullMinTime)
    val maxTime = rememberUpdatedState(visible?.last ?: fullMaxTime)
    val onVisibleRange: (LongRange?) -> Unit = { visible = it }
    // The zoom handler gets the full bounds as limits and the current bounds through the shared
    // states, and it reports a new window through onVisibleRange.
    val zoom = GlucoseChartZoomHandler(
        fullMaxTime = fullMaxTime, fullMinTime = fullMinTime, onVisibleRange = onVisibleRange,
        currentMinTime = minTime, currentMaxTime = maxTime, selected = selected,
    )
    val measurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = muted, fontSize = 9.sp)
    Box(Modifier.fillMaxWidth().background(panel, RoundedCornerShape(14.dp))) {
        // Tap input is keyed on data and its handler object, drag input on the full bounds and its
        // handler, and zoom on the full bounds alone. A change in a key restarts that gesture
        // loop.
        Canvas(
            Modifier.fillMaxWidth().height(220.dp).testTag("glucose_chart")
                .pointerInput(data, GlucoseChartTapHandler(minTime, maxTime, data.sugarPoints, data.forecastPoints, data, minValue, maxValue, selected))
                .pointerInput(fullMinTime, fullMaxTime, GlucoseChartDragHandler(minTime, maxTime, fullMaxTime = fullMaxTime, fullMinTime = fullMinTime, onVisibleRange = onVisibleRange, selected = selected))
                .pointerInput(fullMinTime, fullMaxTime) { awaitEachGesture { with(zoom) { invoke() } } },
        ) {
            // The margins leave 38dp on the left for value labels and 32dp below the plot for time
            // labels.
            val left = 38.dp.toPx()
            val right = size.width - 8.dp.toPx()
            val top = 10.dp.toPx()
            val bottom = size.height - 32.dp.toPx()
            // t0 and t1 are the visible window, and every x below is placed relative to it, so
            // zooming or dragging moves everything together.
            val t0 = minTime.value
            val t1 = maxTime.value
            fun x(time: Long) = xOf(time, t0, t1, left, right)
            fun y(value: Double) = yOf(value, minValue, maxValue, bottom, top)
            // This shades the 3.9–10.0 band, the same limits companionState uses. y(10.0) is the
            // upper edge, so the height y(3.9) - y(10.0) is positive.
            drawRect(Color(0x2234E58B), Offset(left, y(10.0)), androidx.compose.ui.geometry.Size(right - left, y(3.9) - y(10.0)))
            // Grid lines and labels go every 4 units, starting at 4, while below maxValue. With
            // maxValue 14 that gives 4, 8 and 12.
            var grid = 4
            while (grid < maxValue) {
                drawLine(muted.copy(alpha = 0.25f), Offset(left, y(grid.toDouble())), Offset(right, y(grid.toDouble())))
                drawText(measurer, grid.toString(), Offset(6.dp.toPx(), y(grid.toDouble()) - 6.dp.toPx()), labelStyle)
                grid += 4
            }
            (0..3).forEach { i ->
                val time = t0 + (t1 - t0) * i / 3
                // Four time labels mark 0, 1/3, 2/3 and the end of the window. Each is measured
                // first so it can be centred on its x and clamped inside the canvas.
                val label = measurer.measure(clock(time, "HH:mm"), labelStyle)
                drawText(label, topLeft = Offset((x(time) - label.size.width / 2).coerceIn(0f, size.width - label.size.width), bottom + 10.dp.toPx()))
            }
            // Data is clipped horizontally to the plot so points outside the window do not cover
            // the value labels, while the full canvas height stays drawable.
            clipRect(left, 0f, right, size.height) {
                // The wider 10–90% band is drawn first, at lower alpha, and the 25–75% band is
                // painted over it.
                if (band) {
                    percentileArea(data.percentile10, data.percentile90, ::x, ::y, cyan.copy(alpha = 0.12f))
                    percentileArea(data.percentile25, data.percentile75, ::x, ::y, cyan.copy(alpha = 0.22f))
                }
                val line = Path()
                // Points are sorted by time before joining, so an unordered list does not zigzag.
                // The first point starts the path.
                data.sugarPoints.sortedBy { it.timeMillis }.forEachIndexed { i, p ->
                    if (i == 0) line.moveTo(x(p.timeMillis), y(p.value)) else line.lineTo(x(p.timeMillis), y(p.value))
                }
                drawPath(line, cyan, style = Stroke(2.dp.toPx()))
                // A single point gives a path with no segment, so a dot marks it. With two or more
                // points no dot is drawn.
                data.sugarPoints.singleOrNull()?.let { drawCircle(cyan, 3.dp.toPx(), Offset(x(it.timeMillis), y(it.value))) }
                val last = data.sugarPoints.maxByOrNull { it.timeMillis }
                // The dashed forecast starts at the latest measured point so it joins the sugar
                // line. It is skipped when there are no measured points or no forecast.
                if (last != null && data.forecastPoints.isNotEmpty()) {
                    val forecast = Path().apply { moveTo(x(last.timeMillis), y(last.value)) }
                    data.forecastPoints.sortedBy { it.timeMillis }.forEach { forecast.lineTo(x(it.timeMillis), y(it.value)) }
                    drawPath(forecast, yellow, style = Stroke(2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))))
                }
                // Insulin and meal markers ignore value and sit on two fixed rows above the plot
                // bottom. Insulin markers are colored by insulin type and meal markers are yellow.
                data.insulinPoints.forEach { drawCircle(insulinColor(it.insulinType), 5.dp.toPx(), Offset(x(it.timeMillis), bottom - 19.dp.toPx())) }
                data.mealPoints.forEach { drawCircle(yellow, 5.dp.toPx(), Offset(x(it.timeMillis), bottom - 7.dp.toPx())) }
                // The ring is drawn at the stored pixel position and is not recomputed here from
                // the current window.
                selected.value?.let { drawCircle(it.color, 7.dp.toPx(), it.position, style = Stroke(2.dp.toPx())) }
            }
        }
        if (visible != null) {
            // Reset clears both the window and the selection, so the chart returns to the full
            // range with nothing selected.
            TextButton({ visible = null; selected.value = null }, Modifier.align(Alignment.TopEnd).testTag("chart_reset"), content = L.chartResetButton)
        }
    }
    // This caption shows the visible bounds, which are the full range when no window is set.
    Text("${clock(minTime.value)} — ${clock(maxTime.value)}", Modifier.testTag("chart_window"), muted, fontSize = 10.sp)
    if (band) Text("Коридор за $percentileDays дн.: 10–90% и 25–75%", Modifier.testTag("corridor_band"), cyan, fontSize = 10.sp)
    // The detail is appended only when it is not blank, and the text uses the selection's own
    // color.
    selected.value?.let {
        Text(
            "${it.title} · ${clock(it.timeMillis)}${if (it.detail.isBlank()) "" else " · ${it.detail}"}",
            Modifier.testTag("chart_selection"), it.color, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/** Fills the area between a low and a high percentile line. */
private fun DrawScope.percentileArea(
    low: List<PercentilePoint>, high: List<PercentilePoint>, x: (Long) -> Float, y: (Double) -> Float, color: Color,
) {
    // When either list is empty, no area is drawn.
    if (low.isEmpty() || high.isEmpty()) return
    val path = Path()
    // The outline runs along the high line from left to right, then back along the low line from
    // right to left, and close joins the ends into one polygon to fill.
    high.sortedBy { it.timeMillis }.forEachIndexed { i, p -> if (i == 0) path.moveTo(x(p.timeMillis), y(p.value)) else path.lineTo(x(p.timeMillis), y(p.value)) }
    low.sortedByDescending { it.timeMillis }.forEach { path.lineTo(x(it.timeMillis), y(it.value)) }
    path.close()
    drawPath(path, color)
}
