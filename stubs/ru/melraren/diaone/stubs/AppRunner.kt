// Stand-in for the phone: starts MainActivity under Robolectric against the server that
// -Ddiaone.api.url names (or a StubServer of its own), does the steps of -Dapp.steps as a user
// would, prints the texts of the screen, of the home-screen widget and of the posted notifications
// and saves a screenshot to target/screen.png. It plays the launcher and the scheduler too, and
// allows the permissions that the app asks for, as a user who allows them.
// Steps, separated by ';': type:TAG=TEXT, click:TAG, clicktext:TEXT, switch:TEXT (the switch after
// that text), wait:TAG, widget (the launcher places the widget), work (the scheduler runs the work
// that the app has enqueued).
package ru.melraren.diaone.stubs

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.melraren.diaone.MainActivity
import ru.melraren.diaone.R
import ru.melraren.diaone.widget.DiaOneWidgetProvider

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val widgets get() = AppWidgetManager.getInstance(app)
    private lateinit var activity: MainActivity

    @Test
    fun run() {
        InMemoryAndroidKeyStore.install()
        val own = if (System.getProperty("diaone.api.url").isNullOrBlank()) StubServer().start() else null
        own?.let { System.setProperty("diaone.api.url", it.baseUrl) }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity = it }
            System.getProperty("app.steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach(::step)
            // Lets the answers of the server reach the screen: the main looper and its clock run
            // between naps, so the app's timed polls fire too.
            repeat(30) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            compose.waitForIdle()
            println("== Screen texts (server ${System.getProperty("diaone.api.url")})")
            // An open dialog is a window of its own, above the activity's: a second root.
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts).forEach { println(it) }
            val file = File("target/screen.png")
            val dialogs = compose.onAllNodes(isDialog())
            val shown = if (dialogs.fetchSemanticsNodes().isEmpty()) compose.onRoot() else dialogs.onLast()
            file.outputStream().use { shown.captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Screenshot: ${file.absolutePath}")
            widgets.getAppWidgetIds(ComponentName(app, DiaOneWidgetProvider::class.java)).forEach { id ->
                println("== Widget $id")
                texts(shadowOf(widgets).getViewFor(id)).forEach { println(it) }
            }
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                println("== Notification")
                println(it.extras.getCharSequence(Notification.EXTRA_TITLE))
                println(it.extras.getCharSequence(Notification.EXTRA_TEXT))
            }
        }
        own?.stop()
    }

    private fun step(step: String) {
        val (kind, arg) = step.trim().let { it.substringBefore(':') to it.substringAfter(':', "") }
        when (kind) {
            "type" -> arg.split('=', limit = 2).let { (tag, text) -> compose.onNodeWithTag(tag).performTextReplacement(text) }
            "click" -> compose.onNodeWithTag(arg).also(::scrollTo).performClick()
            "clicktext" -> compose.onNodeWithText(arg).also(::scrollTo).performClick()
            "switch" -> compose.onNode(switchAfter(arg), useUnmergedTree = true).also(::scrollTo).performClick()
            "wait" -> compose.waitUntil(15_000) {
                shadowOf(Looper.getMainLooper()).idle()
                compose.onAllNodes(hasTestTag(arg)).fetchSemanticsNodes().isNotEmpty()
            }
            "widget" -> {
                shadowOf(widgets).createWidget(DiaOneWidgetProvider::class.java, R.layout.widget_dia_one_light)
                app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(ComponentName(app, DiaOneWidgetProvider::class.java)))
            }
            "work" -> runEnqueuedWork()
        }
        compose.waitForIdle()
        allowAskedPermissions()
    }

    /** The system's permission dialog, answered by a user who allows what the app asks. */
    private fun allowAskedPermissions() {
        val asked = shadowOf(activity).lastRequestedPermission ?: return
        if (asked.requestedPermissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) return
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        compose.waitForIdle()
    }

    /** The scheduler: the delays and constraints of each enqueued work are met, and the runs end. */
    private fun runEnqueuedWork() {
        val workManager = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().forEach {
            // On a device, WorkManager runs work only once its delay has passed and its
            // constraints hold. Here every enqueued work is released at once: periodic work
            // through its period delay, one-time work through its initial delay.
            if (it.periodicityInfo != null) driver.setPeriodDelayMet(it.id) else driver.setInitialDelayMet(it.id)
            driver.setAllConstraintsMet(it.id)
        }
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isEmpty()
        }
    }

    /** The switch that follows the text in the screen's order, as a row shows a switch beside its title. */
    private fun switchAfter(text: String): SemanticsMatcher {
        val nodes = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::flatten)
        val id = nodes.dropWhile { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } != true }
            .first { SemanticsProperties.ToggleableState in it.config }.id
        return SemanticsMatcher("switch after $text") { it.id == id }
    }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)

    /** Scrolls a node below the screen into view, as a user would; a node outside any scroll stays. */
    private fun scrollTo(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(root: SemanticsNode): List<String> = flatten(root).flatMap { node ->
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { "[$it]" },
        )
    }
}
