/*
 * Starts MainActivity with a saved session and checks that the diary opens. It then checks that
 * sign-out wipes the token, the dashboard cache and the scheduled glucose alert work. Each check
 * opens its store afresh from the context, so it reads what is persisted and not what the screen
 * holds.
 */
package ru.melraren.diaone

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import ru.melraren.diaone.data.DashboardCacheStore
import ru.melraren.diaone.data.SecureTokenStore

/** The start with a saved session and the sign-out from it, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class SavedSessionJobsTest {
    private val standIn = StandInRule(account = "anna")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun savedSessionOpensDiary() {
        compose.waitForTag("sections_menu")
        // Once the session is restored, the diary shows the account's login.
        compose.onNodeWithText("anna").assertExists()
    }

    @Test
    fun signOutClearsSessionCacheAndAlerts() {
        compose.waitForTag("logout")
        // The cache must be written first; otherwise the null check after sign-out would pass
        // without proving anything.
        compose.waitUntilTrue { DashboardCacheStore(standIn.context).load() != null }
        compose.onNodeWithTag("logout").performClick()
        compose.waitForTag("login_submit")
        assertNull(SecureTokenStore(standIn.context).load())
        assertNull(DashboardCacheStore(standIn.context).load())
        // Every work entry under the alerts name must be cancelled; all is also true for an empty
        // list.
        assertTrue(
            WorkManager.getInstance(standIn.context).getWorkInfosForUniqueWork("dia_one_glucose_alerts").get()
                .all { it.state == WorkInfo.State.CANCELLED },
        )
    }
}
