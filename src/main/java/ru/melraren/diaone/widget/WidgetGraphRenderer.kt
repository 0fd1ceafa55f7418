/*
 * Draws timed values as a smoothed line chart into a new bitmap, with one colour set for dark and
 * one for light. render sorts the points, keeps a window of at most six hours ending at the newest
 * point and fixes the vertical range. It then draws the grid, two dashed lines, a gradient fill,
 * the curve and three time labels, in that order, so later layers paint over earlier ones. valueX
 * and valueY map times and values into the plot rectangle that every drawing step shares, and
 * smoothPath turns the mapped points into cubic segments. No state is kept between calls.
 */
package ru.melraren.diaone.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import ru.melraren.diaone.data.SugarPoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor

object WidgetGraphRenderer {
    private const val SIX_HOURS_MILLIS = 6 * 60 * 60 * 1000L

    fun render(points: List<SugarPoint>, dark: Boolean, width: Int = 620, height: Int = 190): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val accent = if (dark) Color.rgb(0, 242, 255) else Color.rgb(0, 139, 154)
        val muted = if (dark) Color.rgb(143, 167, 189) else Color.rgb(88, 112, 131)
        val target = if (dark) Color.rgb(255, 200, 61) else Color.rgb(198, 125, 0)
        // Plot bounds inside the bitmap. The left margin leaves room for the value labels, and the
        // bottom margin leaves room for the time labels.
        val left = 32f
        val right = width - 8f
        val top = 8f
        val bottom = height - 25f
        val sorted = points.sortedBy { it.timeMillis }
        // With fewer than two points there is no line to draw, so the bitmap is returned fully
        // transparent.
        if (sorted.size < 2) return bitmap
        val end = sorted.last().timeMillis
        // With points spanning 10 hours, start is end minus 6 hours. With points spanning 2 hours,
        // start is the first point's time.
        val start = maxOf(sorted.first().timeMillis, end - SIX_HOURS_MILLIS)
        val visible = sorted.filter { it.timeMillis in start..end }
        if (visible.size < 2) return bitmap
        // The range always covers at least 2..16 and widens to whole numbers around outliers. For
        // values 1.4..18.2, low is 1 and high is 19, so high - low is never below 14.
        val low = minOf(2f, floor(visible.minOf { it.value }).toFloat())
        val high = maxOf(16f, ceil(visible.maxOf { it.value }).toFloat())

        val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(if (dark) 45 else 38, Color.red(muted), Color.green(muted), Color.blue(muted))
            strokeWidth = 1f
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = muted
            textSize = 15f
        }
        // The first grid value is rounded up to an even number. With low 1 and high 19, lines are
        // drawn at 2, 4, … 18.
        for (mmol in ((ceil(low / 2f) * 2f).toInt()..high.toInt() step 2)) {
            val y = valueY(bottom, low, high, top, mmol.toDouble())
            canvas.drawLine(left, y, right, y, gridPaint)
            canvas.drawText(mmol.toString(), 2f, y + 5f, textPaint)
        }
        // Seven vertical lines split the time window into sixths, including both edges.
        for (index in 0 until 7) {
            val x = valueX(left, start, end, right, start + (end - start) * index / 6)
            canvas.drawLine(x, top, x, bottom, gridPaint)
        }

        val thresholdPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(175, Color.red(target), Color.green(target), Color.blue(target))
            strokeWidth = 2f
            style = Paint.Style.STROKE
            pathEffect = DashPathEffect(floatArrayOf(8f, 7f), 0f)
        }
        listOf(4.0, 10.0).forEach { threshold ->
            val y = valueY(bottom, low, high, top, threshold)
            canvas.drawLine(left, y, right, y, thresholdPaint)
        }

        // These are pixel positions, and they replace the input list for the rest of the method.
        val points = visible.map {
            Point(valueX(left, start, end, right, it.timeMillis), valueY(bottom, low, high, top, it.value))
        }
        val curve = smoothPath(points)
        // The fill copies the curve and closes it down to the bottom edge, so the gradient shades
        // only the area under the line.
        val fill = Path(curve).apply {
            lineTo(points.last().x, bottom)
            lineTo(points.first().x, bottom)
            close()
        }
        canvas.drawPath(fill, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            shader = LinearGradient(
                0f,
                top,
                0f,
                bottom,
                Color.argb(85, Color.red(accent), Color.green(accent), Color.blue(accent)),
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP
            )
        })
        canvas.drawPath(curve, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accent
            style = Paint.Style.STROKE
            strokeWidth = 5f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        })

        val labelFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Labels sit at the start, the middle and the end. The first is left-aligned, the middle
        // is centred and the last is right-aligned, so all three stay inside the bitmap.
        listOf(start, start + (end - start) / 2, end).forEachIndexed { index, time ->
            val label = labelFormat.format(Date(time))
            val labelWidth = textPaint.measureText(label)
            val x = when (index) {
                0 -> left
                1 -> valueX(left, start, end, right, time) - labelWidth / 2f
                else -> right - labelWidth
            }
            canvas.drawText(label, x, height - 4f, textPaint)
        }
        return bitmap
    }

    private fun valueX(left: Float, start: Long, end: Long, right: Float, time: Long): Float {
        // coerceAtLeast(1) stops a division by zero when every visible point has the same time.
        return left + ((time - start).toFloat() / (end - start).coerceAtLeast(1L)) * (right - left)
    }

    private fun valueY(bottom: Float, low: Float, high: Float, top: Float, value: Double): Float {
        // Larger values map to smaller y, so high lands on top and low lands on bottom.
        return bottom - ((value.toFloat() - low) / (high - low)) * (bottom - top)
    }

    // Catmull-Rom style smoothing: control points follow the neighbouring segment directions
    private fun smoothPath(points: List<Point>): Path {
        val path = Path()
        points.firstOrNull()?.let { path.moveTo(it.x, it.y) }
        points.zipWithNext().forEachIndexed { index, (start, end) ->
            val previous = points.getOrNull(index - 1) ?: start
            val next = points.getOrNull(index + 2) ?: end
            val control1x = start.x + (end.x - previous.x) * 0.13333334f
            val control1y = start.y + (end.y - previous.y) * 0.13333334f
            val control2x = end.x - (next.x - start.x) * 0.13333334f
            val control2y = end.y - (next.y - start.y) * 0.13333334f
            path.cubicTo(control1x, control1y, control2x, control2y, end.x, end.y)
        }
        return path
    }

    private data class Point(val x: Float, val y: Float)
}
