package ru.melraren.diaone

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.melraren.diaone.data.DashboardPeriod
import ru.melraren.diaone.ui.oneDecimal

/** The dashboard, the chart and the update notice on the diary screen, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class DashboardJobsTest {
    /**
     * The login test re-enters this same account name, so the two must match.
     */
    private val standIn = StandInRule(account = "anna")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Captured once per test instance, so every reading fed in one call shares the same end time.
     */
    private val now = System.currentTimeMillis()

    /** Feeds readings [minutes] apart ending now, then refreshes by hand and waits for the last one on the card. */
    private fun feedAndRefresh(values: List<Double>, minutes: Long = 5) {
        // Index i lands (size-1-i)*minutes before now: four values at 5 minutes apart are placed
        // 15, 10, 5 and 0 minutes ago, so the last value is the newest.
        values.forEachIndexed { i, value -> standIn.server.addReading(now - (values.size - 1 - i) * minutes * 60_000, value) }
        // Waits for the button to be enabled, because a click on a disabled button would not
        // trigger a refresh.
        compose.waitFor(hasTestTag("refresh_dashboard") and isEnabled())
        compose.onNodeWithTag("refresh_dashboard").performClick()
        // Matching the last value's formatted text confirms that this refresh reached the card,
        // not merely that some value is shown.
        compose.waitFor(hasTestTag("current_glucose") and hasText(oneDecimal(values.last())))
    }

    private fun text(tag: String) = compose.onNodeWithTag(tag).fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString()

    @Test
    fun cardShowsReadingsAndPeriodChangeRefetches() {
        feedAndRefresh(listOf(5.0, 5.4, 5.8, 6.2))
        compose.onNodeWithTag("glucose_trend").assert(hasText("↗", substring = true))
        compose.onNodeWithTag("connection_status").assert(hasText("В сети", substring = true))
        compose.onNodeWithTag("download_update").assertDoesNotExist()
        // A fresh timestamp no older than now, so 9.1 becomes the latest reading, which only a
        // refetch can pick up.
        standIn.server.addReading(System.currentTimeMillis(), 9.1)
        compose.onNodeWithText(DashboardPeriod.SIX_HOURS.label).performClick()
        compose.waitFor(hasTestTag("current_glucose") and hasText(oneDecimal(9.1)))
        val start = LocalDate.now().minusDays(2)
        compose.onNodeWithTag("range_start").performTextReplacement(start.toString())
        compose.onNodeWithTag("range_end").performTextReplacement(LocalDate.now().toString())
        compose.onNodeWithTag("range_apply").performClick()
        // The start of the chosen day in the device's zone; the window label must include it,
        // formatted as in the check below.
        val from = start.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        compose.waitFor(hasTestTag("chart_window") and hasText(SimpleDateFormat("dd.MM HH:mm").format(Date(from)), substring = true))
    }

    @Test
    fun corridorAppearsAndGoes() {
        // 144 readings at 30 minutes apart span 71.5 hours, with values cycling from 5.0 to 11.0.
        feedAndRefresh(List(3 * 48) { 5.0 + it % 7 }, minutes = 30)
        compose.onNodeWithTag("corridor_7").performClick()
        compose.waitForTag("corridor_band")
        compose.onNodeWithTag("corridor_7").performClick()
        // The second click turns the band off, so the test waits until no node with its tag
        // remains.
        compose.waitUntilTrue { compose.onAllNodes(hasTestTag("corridor_band")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun stoppedStandInAndOfflineRestartShowTheCache() {
        feedAndRefresh(listOf(6.0, 7.3))
        // With the server down the refresh fails, and the card must fall back to the cached last
        // value.
        standIn.server.stop()
        compose.onNodeWithTag("refresh_dashboard").performClick()
        compose.waitFor(hasTestTag("connection_status") and hasText("Сохранённые данные", substring = true))
        compose.onNodeWithTag("current_glucose").assert(hasText(oneDecimal(7.3)))

        // Closing and relaunching the activity shows the cache outlives it: the error appears, yet
        // 7.3 is still on the card.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitFor(hasTestTag("dashboard_error"))
            compose.onNodeWithTag("current_glucose").assert(hasText(oneDecimal(7.3)))
            compose.onNodeWithTag("connection_status").assert(hasText("Сохранённые данные", substring = true))
        }
    }

    @Test
    fun chartTapShowsPointAndGesturesMoveWindow() {
        // Thirteen readings 10 minutes apart: 4.2 is two hours old and the rest are 6.0.
        feedAndRefresh(listOf(4.2) + List(12) { 6.0 }, minutes = 10)
        val chart = compose.onNodeWithTag("glucose_chart")
        // Low on the far left of the plot is nearest the oldest and lowest reading, two hours ago.
        chart.performTouchInput { click(Offset(40f, height * 0.7f)) }
        compose.waitFor(hasTestTag("chart_selection") and hasText("${oneDecimal(4.2)} ммоль/л", substring = true))

        val whole = text("chart_window")
        // The fingers move from 20 to 300 pixels apart, a zoom-in, so the window narrows, the
        // selection clears and the reset control appears.
        chart.performTouchInput { pinch(center - Offset(10f, 0f), center - Offset(150f, 0f), center + Offset(10f, 0f), center + Offset(150f, 0f)) }
        compose.waitForTag("chart_reset")
        val zoomed = text("chart_window")
        assertNotEquals(whole, zoomed)
        compose.onNodeWithTag("chart_selection").assertDoesNotExist()
        chart.performTouchInput { swipeRight() }
        compose.waitUntilTrue { text("chart_window") != zoomed }
        compose.onNodeWithTag("chart_reset").performClick()
        compose.waitUntilTrue { text("chart_window") == whole }
    }

    @Test
    fun newerVersionAtSignInShowsNoticeWithDownload() {
        compose.waitForTag("logout")
        compose.onNodeWithTag("logout").performClick()
        compose.waitForTag("login_submit")
        // One above the running build's version code, and set after logout so the check made at
        // sign-in sees it.
        val offered = standIn.server.setUpdate(BuildConfig.VERSION_CODE + 1, "9.9.9")
        compose.onNodeWithTag("login_username").performTextReplacement("anna")
        compose.onNodeWithTag("login_password").performTextReplacement(StandInRule.PASSWORD)
        compose.onNodeWithTag("login_submit").performClick()
        compose.waitForTag("download_update")
        compose.onNodeWithText("9.9.9", substring = true).assertExists()
        compose.onNodeWithTag("download_update").performClick()
        // The download click must start an activity whose data is the offered link.
        assertEquals(offered.downloadUrl, shadowOf(compose.activity).nextStartedActivity.dataString)
    }
}
