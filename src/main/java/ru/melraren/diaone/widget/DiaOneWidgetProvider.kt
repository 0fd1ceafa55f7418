/*
 * Draws the home-screen glucose widget from cached data into RemoteViews. It picks the dark or
 * light layout from the theme setting, colours the value by range, and shows a freshness line and
 * an optional graph when the widget is large enough. The lifecycle callbacks start or stop the
 * periodic widget worker and reapply the notification worker setting. The refresh button sets the
 * store's isRefreshing flag, redraws every instance with the button disabled, and queues an
 * immediate worker run. updateAll is the entry point for redrawing all placed widgets from stored
 * data without fetching.
 */
package ru.melraren.diaone.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import ru.melraren.diaone.MainActivity
import ru.melraren.diaone.R
import ru.melraren.diaone.data.GlucoseNotificationWorker
import ru.melraren.diaone.data.SecureTokenStore
import ru.melraren.diaone.data.ThemeMode
import ru.melraren.diaone.data.ThemePreferenceStore

class DiaOneWidgetProvider : AppWidgetProvider() {
    /**
     * Redraws each requested widget from cached data first, so something shows at once, and only
     * then asks the worker for fresh data.
     */
    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        for (appWidgetId in appWidgetIds) {
            update(context, manager, appWidgetId)
        }
        DiaOneWidgetWorker.enqueueImmediate(context)
    }

    /**
     * Resizing changes the min width and height options that decide graph visibility, so only this
     * widget is redrawn.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        update(context, manager, appWidgetId)
    }

    /**
     * Notifications are switched on only when the setting is on and a token is stored; onDisabled
     * uses the same expression, so removing widgets reapplies the setting rather than forcing it
     * off.
     */
    override fun onEnabled(context: Context) {
        DiaOneWidgetWorker.configurePeriodic(context, enabled = true)
        GlucoseNotificationWorker.configure(
            context,
            ThemePreferenceStore(context).loadSettings().notificationsEnabled && SecureTokenStore(context).load() != null,
        )
        DiaOneWidgetWorker.enqueueImmediate(context)
    }

    /**
     * After the last instance is removed, periodic widget work stops and no immediate run is
     * queued.
     */
    override fun onDisabled(context: Context) {
        DiaOneWidgetWorker.configurePeriodic(context, enabled = false)
        GlucoseNotificationWorker.configure(
            context,
            ThemePreferenceStore(context).loadSettings().notificationsEnabled && SecureTokenStore(context).load() != null,
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled and the
        // others before the custom actions are handled.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_REFRESH -> {
                // The flag is set before redrawing, so update shows the busy marker and disables
                // the button in this same pass.
                DiaOneWidgetStore(context).isRefreshing = true
                updateAll(context)
                DiaOneWidgetWorker.enqueueImmediate(context)
            }

            // A configuration change can flip the system night mode that isDark reads under the
            // SYSTEM theme.
            Intent.ACTION_CONFIGURATION_CHANGED -> updateAll(context)
        }
    }

    companion object {
        /**
         * Set on the explicit refresh intent built in update and matched in onReceive.
         */
        private const val ACTION_REFRESH = "ru.example.diaone.widget.REFRESH"

        /**
         * True when at least one widget of this provider is placed.
         */
        fun hasInstances(context: Context): Boolean {
            return appWidgetIds(context).isNotEmpty()
        }

        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            for (appWidgetId in appWidgetIds(context)) {
                update(context, manager, appWidgetId)
            }
        }

        private fun appWidgetIds(context: Context): IntArray {
            return AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, DiaOneWidgetProvider::class.java))
        }

        /**
         * Rebuilds the whole RemoteViews each time and replaces the widget's views. The base graph
         * visibility is set first, the binders may override it, and the refresh button state is
         * applied last.
         */
        private fun update(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
            val dark = isDark(context)
            val layout = if (dark) R.layout.widget_dia_one_dark else R.layout.widget_dia_one_light
            val views = RemoteViews(context.packageName, layout)
            val data = DiaOneWidgetStore(context).load()
            val hasToken = SecureTokenStore(context).load() != null
            val options = manager.getAppWidgetOptions(appWidgetId)
            // Sizes are in dp, and the defaults apply when an option is missing; both defaults
            // pass their thresholds, so the graph shows. A widget 200 wide hides it.
            val wide = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250) >= 220
            val tall = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110) >= 100
            val showGraph = wide && tall

            // Using appWidgetId as the request code keeps a separate PendingIntent per widget
            // instead of one shared and overwritten one.
            val openApp = PendingIntent.getActivity(
                context,
                appWidgetId,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val refresh = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                Intent(context, DiaOneWidgetProvider::class.java).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.widget_root, openApp)
            views.setOnClickPendingIntent(R.id.widget_refresh, refresh)
            views.setViewVisibility(R.id.widget_graph, if (showGraph) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.widget_graph_placeholder, View.GONE)

            // The token check comes first, so the sign-in prompt shows even when cached data
            // exists.
            when {
                !hasToken -> bindEmpty(views, "Войдите в DIA-1", "Нажмите, чтобы открыть приложение")
                data == null -> bindEmpty(views, "Нет данных", "Нажмите ↻ для обновления")
                else -> bindData(views, data, dark, showGraph)
            }
            val refreshing = DiaOneWidgetStore(context).isRefreshing
            views.setTextViewText(R.id.widget_refresh, if (refreshing) "…" else "↻")
            // Calls the view's setEnabled by method name so taps are ignored while refreshing.
            views.setBoolean(R.id.widget_refresh, "setEnabled", !refreshing)

            manager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Always shows the placeholder instead of the graph, whatever the widget size.
         */
        private fun bindEmpty(views: RemoteViews, title: String, detail: String) {
            views.setTextViewText(R.id.widget_value, "—")
            views.setTextViewText(R.id.widget_trend, "")
            views.setTextViewText(R.id.widget_status, title)
            views.setTextViewText(R.id.widget_age, detail)
            views.setViewVisibility(R.id.widget_graph, View.GONE)
            views.setViewVisibility(R.id.widget_graph_placeholder, View.VISIBLE)
            views.setTextViewText(R.id.widget_graph_placeholder, "DIA-1")
        }

        private fun bindData(
            views: RemoteViews,
            data: WidgetGlucoseData,
            dark: Boolean,
            showGraph: Boolean,
        ) {
            val value = data.snapshot.currentValue
            // Locale.US forces a dot decimal: 6.27 becomes "6.3".
            views.setTextViewText(R.id.widget_value, value?.let { String.format(Locale.US, "%.1f", it) } ?: "—")
            views.setTextViewText(R.id.widget_trend, data.snapshot.trendArrow)
            // Values from 3.9 to 10.0 inclusive get the in-range colour; 3.8 or 10.1 get the alert
            // colour, and null gets the neutral one, each with a dark and a light variant.
            val color = when {
                value == null -> if (dark) Color.rgb(143, 167, 189) else Color.rgb(88, 112, 131)
                value < 3.9 || value > 10.0 -> if (dark) Color.rgb(255, 91, 110) else Color.rgb(201, 47, 72)
                else -> if (dark) Color.rgb(52, 229, 139) else Color.rgb(0, 137, 84)
            }
            views.setTextColor(R.id.widget_value, color)
            views.setTextColor(R.id.widget_trend, color)

            // Freshness comes from the newest point; with no points it is null, so the status
            // reads unknown and the time falls back to snapshot.latestTime.
            val latestMillis = data.points.maxOfOrNull { it.timeMillis }
            views.setTextViewText(R.id.widget_status, freshness(latestMillis))
            val updatedAt = latestMillis?.let {
                SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date(it))
            } ?: data.snapshot.latestTime
            views.setTextViewText(R.id.widget_age, "Показание: ${updatedAt.ifBlank { "—" }}")

            // The bitmap is rendered only when the graph view is visible.
            if (showGraph) {
                views.setImageViewBitmap(
                    R.id.widget_graph,
                    WidgetGraphRenderer.render(data.points, dark = dark),
                )
            }
        }

        private fun freshness(latestMillis: Long?): String {
            if (latestMillis == null) return "Время данных неизвестно"
            // Rounds to the nearest minute, with future times clamped to 0. For example, 29 s
            // gives 0, which reads as just now, while 30 s gives 1. 90 min shows 1 h through
            // integer division, and 1440 min or more shows the outdated text.
            val ageMinutes = ((System.currentTimeMillis() - latestMillis).coerceAtLeast(0) / 60_000.0).roundToInt()
            return when {
                ageMinutes < 1 -> "Данные только что"
                ageMinutes < 60 -> "Данные $ageMinutes мин назад"
                ageMinutes < 24 * 60 -> "Данные ${ageMinutes / 60} ч назад"
                else -> "Данные устарели"
            }
        }

        private fun isDark(context: Context): Boolean = when (ThemePreferenceStore(context).load()) {
            ThemeMode.DARK -> true
            ThemeMode.LIGHT -> false
            // Under SYSTEM, the night bit of the current configuration decides the layout.
            ThemeMode.SYSTEM -> (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        }
    }
}
