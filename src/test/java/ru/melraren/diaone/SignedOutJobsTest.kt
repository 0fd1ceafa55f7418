/*
 * Drives MainActivity from its signed-out start through sign-in and registration by typing into
 * and clicking Compose nodes found by test tag, then checking the Russian messages shown for bad
 * input. The rule chain makes StandInRule start the stub server and keystore before the activity
 * launches. Success is judged twice: the sections menu tag appears, and a fresh SecureTokenStore
 * on the same Application loads the expected username.
 */
package ru.melraren.diaone

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import ru.melraren.diaone.data.SecureTokenStore

/** The start with no saved session, sign-in and registration, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class SignedOutJobsTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun signInGivesMessagesForBlankAndWrongThenOpensDiary() {
        // The account is registered on the server only, without signIn, so no session is saved and
        // the app opens at sign-in.
        standIn.register("anna", "secret1")
        compose.waitForTag("login_submit")
        compose.onNodeWithTag("login_submit").performClick()
        compose.waitForText("Введите имя пользователя и пароль")
        compose.onNodeWithTag("login_username").performTextReplacement("anna")
        compose.onNodeWithTag("login_password").performTextInput("wrong")
        compose.onNodeWithTag("login_submit").performClick()
        compose.waitForText("Неверное имя пользователя или пароль")
        // Replacement rather than input is needed here because the field still holds "wrong":
        // performTextInput would leave "wrongsecret1".
        compose.onNodeWithTag("login_password").performTextReplacement("secret1")
        compose.onNodeWithTag("login_submit").performClick()
        compose.waitForTag("sections_menu")
        assertEquals("anna", SecureTokenStore(standIn.context).load()?.username)
    }

    @Test
    fun registrationChecksFieldsThenSignsIn() {
        compose.onNodeWithTag("show_registration").performClick()
        compose.onNodeWithTag("register_submit").performClick()
        compose.waitForText("Заполните все поля")
        compose.onNodeWithTag("register_username").performTextInput("boris")
        compose.onNodeWithTag("register_password").performTextInput("secret1")
        compose.onNodeWithTag("register_confirm").performTextInput("secret2")
        compose.onNodeWithTag("register_submit").performClick()
        compose.waitForText("Пароли не совпадают")
        // Reopening the form must give empty fields. The second round appends with
        // performTextInput, so a kept "boris" would become "borisboris" and fail the final
        // username check.
        compose.onNodeWithTag("hide_registration").performClick()
        compose.waitForTag("login_submit")
        compose.onNodeWithTag("show_registration").performClick()
        compose.onNodeWithTag("register_username").performTextInput("boris")
        compose.onNodeWithTag("register_password").performTextInput("secret1")
        compose.onNodeWithTag("register_confirm").performTextInput("secret1")
        compose.onNodeWithTag("register_submit").performClick()
        compose.waitForTag("sections_menu")
        assertEquals("boris", SecureTokenStore(standIn.context).load()?.username)
    }
}
