/*
 * Checks the home-screen widget and the glucose alerts under Robolectric. The widget is exercised
 * through the shadow AppWidgetManager and broadcasts. The alerts come from running
 * GlucoseNotificationWorker directly or calling GlucoseNotificationManager.evaluate, then counting
 * what the shadow NotificationManager holds. Readings are placed on the stub server relative to
 * the test's start time, so "minutes ago" texts and alert gaps are measured from that single
 * moment.
 */
package ru.melraren.diaone

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.melraren.diaone.data.DeviceSettings
import ru.melraren.diaone.data.GlucoseNotificationManager
import ru.melraren.diaone.data.GlucoseNotificationWorker
import ru.melraren.diaone.data.GlucoseSnapshot
import ru.melraren.diaone.data.ThemeMode
import ru.melraren.diaone.data.ThemePreferenceStore
import ru.melraren.diaone.ui.DiaOneViewModel
import ru.melraren.diaone.widget.DiaOneWidgetProvider

/** The home-screen widget, placed and refreshed, and the background alert worker, against the stand-in. */
@RunWith(AndroidJUnit4::class)
class WidgetAlertsJobsTest {
    @get:Rule
    val standIn = StandInRule()

    private val app get() = standIn.context
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val system get() = app.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(system)
    /**
     * This is captured once per test, so every reading time and the backdated alert time share one
     * base.
     */
    private val now = System.currentTimeMillis()

    private fun widget(id: Int) = widgets.getViewFor(id)!!
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Polls for up to 15 seconds. The main looper is idled after each check so work and view
     * updates posted there can run. On timeout it fails with the immediate refresh's work info,
     * showing where that work stopped.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition().also { idle() }) {
            check(System.currentTimeMillis() < deadline) { "still not done " + work("dia_one_widget_immediate") }
            Thread.sleep(50)
        }
    }
    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun View.textColor(id: Int) = requireViewById<TextView>(id).currentTextColor

    private fun signIn() {
        standIn.register("anna", StandInRule.PASSWORD)
        standIn.signIn("anna", StandInRule.PASSWORD)
    }

    @Test
    fun widgetShowsSignedOutThenValueAfterRefreshFollowsThemeAndIsCleared() {
        // Robolectric applies the widget's views in this process, where they need a Looper thread (a
        // launcher applies them on its own main thread), so here the workers run on the main looper.
        val mainLooper = Handler(Looper.getMainLooper())
        // This replaces the rule's synchronous WorkManager for this test only.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor { mainLooper.post(it) }.build())
        val id = widgets.createWidget(DiaOneWidgetProvider::class.java, R.layout.widget_dia_one_light)
        // After this broadcast the widget is expected to show the signed-out text and the periodic
        // work to be enqueued.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(ComponentName(app, DiaOneWidgetProvider::class.java)))
        idle()
        assertEquals("Войдите в DIA-1", widget(id).text(R.id.widget_status))
        assertEquals(WorkInfo.State.ENQUEUED, work("dia_one_widget_periodic").single().state)
        signIn()
        // There are three readings, 12, 7 and 2 minutes old. The newest, 7.3, is the one the
        // widget must show, and its status must match "Данные N мин назад".
        listOf(12 to 6.0, 7 to 6.6, 2 to 7.3).forEach { (minutes, value) -> standIn.server.addReading(now - minutes * 60_000L, value) }
        // Tapping refresh is expected to enqueue the immediate work and mark the button "…" until
        // that work has run; after that it is back to "↻".
        widget(id).requireViewById<View>(R.id.widget_refresh).performClick()
        idle()
        assertEquals("…", widget(id).text(R.id.widget_refresh))
        val refresh = work("dia_one_widget_immediate").single()
        // The immediate work is held by its constraints until the test driver marks them met;
        // after that it runs on the main looper.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(refresh.id)
        await { work("dia_one_widget_immediate").single().state == WorkInfo.State.SUCCEEDED }
        val view = widget(id)
        assertEquals("7.3", view.text(R.id.widget_value))
        assertTrue(view.text(R.id.widget_trend).isNotBlank())
        assertTrue(view.text(R.id.widget_status).matches(Regex("Данные \\d+ мин назад")))
        assertEquals("↻", view.text(R.id.widget_refresh))
        // The graph passes only if its ImageView is visible and has a drawable; a hidden view
        // gives null and fails assertNotNull.
        assertNotNull(view.requireViewById<ImageView>(R.id.widget_graph).takeIf { it.visibility == View.VISIBLE }?.drawable)
        assertEquals(0xFF102332.toInt(), view.textColor(R.id.widget_status))
        val viewModel = DiaOneViewModel(app)
        viewModel.setThemeMode(ThemeMode.DARK)
        // No refresh or looper idle comes between setThemeMode and this check, so the theme change
        // must reach the widget's status colour directly.
        assertEquals(0xFFF4F7FA.toInt(), widget(id).textColor(R.id.widget_status))
        // Clearing the cache must empty the widget as soon as the call returns. Logout's
        // signed-out text is awaited instead, since it is not expected in place immediately.
        viewModel.clearLocalCache()
        assertEquals("Нет данных", widget(id).text(R.id.widget_status))
        viewModel.logout()
        await { widget(id).text(R.id.widget_status) == "Войдите в DIA-1" }
    }

    @Test
    fun workerAlertsBelowLowOnceAgainAfter15MinutesAndNotInRange() {
        signIn()
        // Both the granted permission and notificationsEnabled in the saved settings are set up
        // before any alert is expected.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        ThemePreferenceStore(app).saveSettings(DeviceSettings(notificationsEnabled = true))
        standIn.server.addReading(now - 60_000, 3.2)
        fun alertsAfterRun(): Int {
            // cancelAll clears earlier notifications, so each count covers one run only.
            system.cancelAll()
            // doWork is called directly, outside WorkManager, so no scheduling or constraints take
            // part.
            runBlocking { TestListenableWorkerBuilder<GlucoseNotificationWorker>(app).build().doWork() }
            return notifications.allNotifications.size
        }
        assertEquals(1, alertsAfterRun())
        assertEquals(0, alertsAfterRun())
        // Writes the worker's stored alert time straight into its preferences, 16 minutes back
        // from now.
        app.getSharedPreferences("dia_one_glucose_alerts", 0).edit().putLong("last_alert_at", now - 16 * 60_000L).commit()
        assertEquals(1, alertsAfterRun())
        standIn.server.addReading(now, 6.1)
        assertEquals(0, alertsAfterRun())
    }

    @Test
    fun bandAlertsOnlyForEnabledSideAndAtOnceWhenChanged() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val manager = GlucoseNotificationManager(app)
        val on = DeviceSettings(notificationsEnabled = true)
        // The same manager instance is reused for every call, so whatever it remembers from one
        // value carries into the next check.
        fun alerts(value: Double, settings: DeviceSettings = on): Int {
            system.cancelAll()
            // The snapshot carries only a value; its other fields are blank or null.
            manager.evaluate(GlucoseSnapshot(value, "", "", null, ""), settings)
            return notifications.allNotifications.size
        }
        // Expected sequence: 2.5 with notifications off gives nothing, and 3.0 with notifyLow off
        // gives nothing. 12.0 alerts, while 13.0 straight after stays silent. 3.5 alerts at once
        // on the other side, 10.0 stays silent, and 11.0 alerts again.
        assertEquals(0, alerts(2.5, on.copy(notificationsEnabled = false)))
        assertEquals(0, alerts(3.0, on.copy(notifyLow = false)))
        assertEquals(1, alerts(12.0))
        assertEquals(0, alerts(13.0))
        assertEquals(1, alerts(3.5))
        assertEquals(0, alerts(10.0))
        assertEquals(1, alerts(11.0))
    }
}
