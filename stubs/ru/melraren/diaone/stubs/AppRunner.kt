// Stand-in for the phone: starts MainActivity under Robolectric against the server that
// -Ddiaone.api.url names (or a StubServer of its own), does the steps of -Dapp.steps as a user
// would, prints the texts of the screen it shows and saves a screenshot to target/screen.png.
// Steps, separated by ';': type:TAG=TEXT, click:TAG, clicktext:TEXT, wait:TAG.
package ru.melraren.diaone.stubs

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.melraren.diaone.MainActivity

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        InMemoryAndroidKeyStore.install()
        val own = if (System.getProperty("diaone.api.url").isNullOrBlank()) StubServer().start() else null
        own?.let { System.setProperty("diaone.api.url", it.baseUrl) }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext(),
            Configuration.Builder().build(),
        )
        ActivityScenario.launch(MainActivity::class.java).use {
            System.getProperty("app.steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach(::step)
            // Lets the answers of the server reach the screen: the main looper and its clock run
            // between naps, so the app's timed polls fire too.
            repeat(30) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            compose.waitForIdle()
            println("== Screen texts (server ${System.getProperty("diaone.api.url")})")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
            val file = File("target/screen.png")
            file.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Screenshot: ${file.absolutePath}")
        }
        own?.stop()
    }

    private fun step(step: String) {
        val (kind, arg) = step.trim().split(':', limit = 2)
        when (kind) {
            "type" -> arg.split('=', limit = 2).let { (tag, text) -> compose.onNodeWithTag(tag).performTextReplacement(text) }
            "click" -> compose.onNodeWithTag(arg).also(::scrollTo).performClick()
            "clicktext" -> compose.onNodeWithText(arg).also(::scrollTo).performClick()
            "wait" -> compose.waitUntil(15_000) {
                shadowOf(Looper.getMainLooper()).idle()
                compose.onAllNodes(hasTestTag(arg)).fetchSemanticsNodes().isNotEmpty()
            }
        }
        compose.waitForIdle()
    }

    /** Scrolls a node below the screen into view, as a user would; a node outside any scroll stays. */
    private fun scrollTo(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { "[$it]" },
        ) + node.children.flatMap(::texts)
}
