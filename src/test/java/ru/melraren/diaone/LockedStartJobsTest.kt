/*
 * Starts MainActivity with a saved session and the biometric lock on. It checks that the lock
 * screen shows and that the lock's sign-out returns to login with no token left.
 */
package ru.melraren.diaone

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import ru.melraren.diaone.data.SecureTokenStore

/** The start with the biometric lock on: the start is locked, and the lock's sign-out signs out. */
@RunWith(AndroidJUnit4::class)
class LockedStartJobsTest {
    /**
     * biometric = true makes the app open on the lock screen instead of the diary.
     */
    private val standIn = StandInRule(account = "anna", biometric = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun startIsLockedAndLockSignsOut() {
        compose.waitForText("Дневник защищён на этом устройстве")
        compose.onNodeWithText("Выйти из аккаунта").performClick()
        compose.waitForTag("login_submit")
        // A fresh SecureTokenStore reads the persisted token, so a null result proves that
        // sign-out erased it.
        assertNull(SecureTokenStore(standIn.context).load())
    }
}
