/*
 * Test helpers that poll a compose rule for up to 30 seconds until a condition holds, or until a
 * node matching a tag or text exists, draining the main looper before each check.
 */
package ru.melraren.diaone

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf

/** Waits for what the app does after work on other threads (the stand-in's answers). */
fun ComposeTestRule.waitUntilTrue(condition: () -> Boolean) = waitUntil(30_000) {
    // Runs pending main-thread messages so that posted results land before the condition is read.
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

fun ComposeTestRule.waitFor(matcher: SemanticsMatcher) = waitUntilTrue { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForTag(tag: String) = waitFor(hasTestTag(tag))

fun ComposeTestRule.waitForText(text: String) = waitFor(hasText(text))
