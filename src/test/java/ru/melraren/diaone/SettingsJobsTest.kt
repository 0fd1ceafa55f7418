/*
 * Covers device settings, the test alert, the update check, the widget, the lock after a
 * background stay, and the profile, instruction, about and support screens, all through
 * MainActivity against the standIn server. Each class puts StandInRule outside the compose rule.
 * SettingsJobsTest adds a rule between them that registers update 42 before the app starts. The
 * file-level helpers extend the compose rule: viewModel fetches the activity's own DiaOneViewModel
 * to read uiState or call its actions, and open picks a section from the menu. Results are checked
 * on screen, in stores read afresh, or on the server.
 */
package ru.melraren.diaone

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import ru.melraren.diaone.data.DashboardCacheStore
import ru.melraren.diaone.data.DeviceSettings
import ru.melraren.diaone.data.DiaOneApi
import ru.melraren.diaone.data.DiaOneRepository
import ru.melraren.diaone.data.SecureTokenStore
import ru.melraren.diaone.data.ThemeMode
import ru.melraren.diaone.data.ThemePreferenceStore
import ru.melraren.diaone.ui.DiaOneViewModel
import ru.melraren.diaone.ui.SetBiometricEnabled
import ru.melraren.diaone.ui.UnlockDeviceReference
import ru.melraren.diaone.ui.activeDiaOnePalette
import ru.melraren.diaone.widget.DiaOneWidgetProvider

/**
 * Names the rule type that createAndroidComposeRule returns for MainActivity, so the helpers below
 * can extend it.
 */
private typealias Compose = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * ViewModelProvider over the activity returns the instance the activity already holds, so reads
 * see the live state.
 */
private fun Compose.viewModel() = ViewModelProvider(activity)[DiaOneViewModel::class.java]

/**
 * Does not wait for the section to load; callers wait for a text of their own.
 */
private fun Compose.open(section: String) {
    waitForTag("sections_menu")
    onNodeWithTag("sections_menu").performClick()
    onNodeWithText(section).performClick()
}

/** The settings and the update check through MainActivity against the stand-in, which offers version 42. */
@RunWith(AndroidJUnit4::class)
class SettingsJobsTest {
    private val standIn = StandInRule(account = "anna")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn)
        .around(object : ExternalResource() { override fun before() { standIn.server.setUpdate(42, "2.1.0") } })
        .around(compose)

    private val app get() = standIn.context
    /**
     * Robolectric's shadow of the notification manager, used to switch notifications off or on and
     * to count posted ones.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun openSettings() {
        // The section name is matched as visible text; waiting for the settings text confirms that
        // the section has opened.
        compose.open("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f")
        compose.waitForText("Только для этого устройства")
    }

    private fun saveThresholds(low: String, high: String) {
        compose.onNodeWithText("Нижняя").performTextReplacement(low)
        compose.onNodeWithText("Верхняя").performTextReplacement(high)
        compose.onNodeWithText("Сохранить пороги").performClick()
    }

    @Test
    fun settingsApplyAtOnceAndComeBackAfterRestart() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        openSettings()
        compose.onNodeWithText("Тёмная").performClick()
        // The dark choice must change activeDiaOnePalette at once, and the test waits for its
        // background colour.
        compose.waitUntilTrue { activeDiaOnePalette.space == Color(0xFF050914) }
        // Toggles are picked by their order on screen: the first, the third and, after scrolling,
        // the fourth.
        val switches = compose.onAllNodes(isToggleable())
        switches[0].performClick()
        switches[2].performClick()
        saveThresholds("4.2", "11")
        compose.waitForText("Коридор уведомлений сохранён")
        compose.onNodeWithText("ВИДЖЕТ DIA-1").performScrollTo()
        compose.onNodeWithText("5 мин").performClick()
        switches[3].performScrollTo().performClick()
        // Turning the lock on shows the system prompt as a BiometricFragment; the test waits for
        // it before completing the step itself.
        compose.waitUntilTrue { compose.activity.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") != null }
        // What the prompt's success callback calls: no fingerprint can be given under Robolectric.
        SetBiometricEnabled(compose.viewModel()).invoke(true)
        // The whole settings value is compared, so each toggled switch, the 4.2 to 11 thresholds
        // and the chosen 5 must all be persisted.
        val expected = DeviceSettings(ThemeMode.DARK, true, true, false, 4.2, 11.0, true, 5)
        compose.waitUntilTrue { ThemePreferenceStore(app).loadSettings() == expected }
        // A new DiaOneViewModel reads the settings from storage, as after a restart.
        assertEquals(expected, DiaOneViewModel(app).uiState.value.deviceSettings)
        // With alerts on, there is exactly one unique alert work.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("dia_one_glucose_alerts").get().size)
    }

    @Test
    fun thresholdPairRefusedUnlessLowBelowHighAndInRange() {
        openSettings()
        // Equal bounds get one message and a low bound of 0.5 gets another. Nothing is persisted,
        // so the settings still equal the default DeviceSettings().
        saveThresholds("10", "10")
        compose.waitForText("Введите корректные границы: нижняя должна быть меньше верхней")
        saveThresholds("0.5", "10")
        compose.waitForText("Проверьте границы коридора")
        assertEquals(DeviceSettings(), ThemePreferenceStore(app).loadSettings())
    }

    @Test
    fun testAlertPostedOnlyWhenNotificationsAllowed() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // With permission granted but notifications switched off, the test sound must not be
        // posted; once they are on, exactly one notification goes through.
        notifications.setNotificationsEnabled(false)
        openSettings()
        compose.onNodeWithText("Проверить звук").performClick()
        compose.waitForText("Разрешите уведомления для DIA-1 в настройках Android")
        notifications.setNotificationsEnabled(true)
        compose.onNodeWithText("Проверить звук").performClick()
        compose.waitForText("Тестовое уведомление отправлено")
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun updateFoundAtSignInAndShownWithDownloadLink() {
        // Signing out and back in runs the update check at sign-in, and the test waits until
        // uiState carries version 42.
        compose.waitForTag("logout")
        compose.onNodeWithTag("logout").performClick()
        compose.waitForTag("login_password")
        compose.onNodeWithTag("login_password").performTextReplacement(StandInRule.PASSWORD)
        compose.onNodeWithTag("login_submit").performClick()
        compose.waitUntilTrue { compose.viewModel().uiState.value.updateInfo?.versionCode == 42 }
        openSettings()
        compose.waitForText("Доступна 2.1.0")
        compose.onNodeWithText("Скачать обновление").performScrollTo().performClick()
        // Tapping the download button starts an activity whose data is the downloadUrl from
        // uiState.
        assertEquals(compose.viewModel().uiState.value.updateInfo?.downloadUrl, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun widgetPinnedAndLocalCacheCleared() {
        // Pinning is marked as supported, so the add button pins, and Robolectric then reports one
        // widget id for the provider.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        // The cache must exist before it is cleared, or the null check would prove nothing.
        compose.waitUntilTrue { DashboardCacheStore(app).load() != null }
        openSettings()
        compose.onNodeWithText("Добавить на главный экран").performScrollTo().performClick()
        val provider = ComponentName(app, DiaOneWidgetProvider::class.java)
        assertEquals(1, AppWidgetManager.getInstance(app).getAppWidgetIds(provider).size)
        compose.onNodeWithText("Очистить локальный кэш").performScrollTo().performClick()
        compose.waitForText("Сохранённой копии пока нет")
        assertNull(DashboardCacheStore(app).load())
    }
}

/**
 * The lock after a background stay. The view model reads the wall clock with
 * System.currentTimeMillis; instrumenting it lets Robolectric's device clock stand for that clock,
 * so a one-minute stay passes without waiting.
 */
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["ru.melraren.diaone.ui.DiaOneViewModel"])
class LockJobsTest {
    /**
     * The lock is on, so the app starts locked until the prompt's success callback runs.
     */
    private val standIn = StandInRule(account = "anna", biometric = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Stopping the activity, moving the device clock and resuming the activity make a background
     * stay, measured on the same clock the view model reads.
     */
    private fun stayInBackground(duration: Duration) {
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(duration)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun locksAfterBackgroundStayOfTimeoutAndUnlocksByPrompt() {
        compose.waitForText("Дневник защищён на этом устройстве")
        // What the prompt's success callback calls: no fingerprint can be given under Robolectric.
        UnlockDeviceReference(compose.viewModel()).invoke()
        compose.waitForTag("sections_menu")
        // A 50-second stay leaves the diary open; a one-minute stay locks it again.
        stayInBackground(Duration.ofSeconds(50))
        assertFalse(compose.viewModel().uiState.value.deviceLocked)
        stayInBackground(Duration.ofMinutes(1))
        compose.waitForText("Дневник защищён на этом устройстве")
    }
}

/** The profile, the instruction and about screens and support through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ProfileSupportJobsTest {
    private val standIn = StandInRule(account = "anna")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * The section label, matched as visible text.
     */
    private val profile = "\u041f\u0440\u043e\u0444\u0438\u043b\u044c"
    /**
     * Builds a separate repository on the saved token and blocks on loadProfile, so assertions
     * read the server's profile and not the screen.
     */
    private fun serverProfile() = runBlocking { DiaOneRepository(DiaOneApi(), SecureTokenStore(standIn.context)).loadProfile() }

    private fun saveProfile() {
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        // Saving ends when profileSaving turns false, and later steps need the server to hold the
        // result.
        compose.waitUntilTrue { !compose.viewModel().uiState.value.profileSaving }
    }

    @Test
    fun profileSavesSourceLoginsRegionAndZoneAndTheyComeBack() {
        compose.open(profile)
        compose.waitForText("Источник сахара")
        // Zone ids map to their labels, so the pickers are tapped by label while the checks use
        // ids.
        val zones = serverProfile().timezones.associate { it.value to it.label }
        compose.onNodeWithText("Логин Medtrum").performTextInput("anna.m")
        compose.onNodeWithText("Libre").performClick()
        compose.onNodeWithText("Логин Libre").performTextInput("anna.l")
        compose.onNodeWithText("US").performClick()
        // Tapping the current zone's label opens the list; the second tap picks Asia/Omsk.
        compose.onNodeWithText(zones.getValue(serverProfile().timezone)).performClick()
        compose.onNodeWithText(zones.getValue("Asia/Omsk")).performClick()
        saveProfile()
        compose.waitForText("Профиль сохранён")
        val saved = serverProfile()
        // The source, both logins, the region and the zone must all reach the server.
        assertEquals(listOf("libre", "anna.m", "anna.l", "US", "Asia/Omsk"),
            listOf(saved.cgmSource, saved.medtrumLogin, saved.libreLogin, saved.libreRegion, saved.timezone))
        // Leaving and reopening the profile reloads it, so the saved login and zone must come
        // back.
        compose.onNodeWithText("Назад").performClick()
        compose.open(profile)
        compose.waitForText("anna.l")
        compose.onNodeWithText(zones.getValue("Asia/Omsk")).assertExists()
    }

    @Test
    fun emptyPasswordKeepsSavedOneAndClearSwitchRemovesIt() {
        compose.open(profile)
        compose.waitForText("Источник сахара")
        // A new password makes the server mark one as set, and the remove switch then appears.
        compose.onNodeWithText("Новый пароль Medtrum").performTextInput("pw1")
        saveProfile()
        compose.waitForText("Удалить сохранённый пароль")
        // Saving again with the password field empty must keep the saved password.
        saveProfile()
        assertTrue(serverProfile().medtrumPasswordSet)
        // The only toggle is the remove switch; saving with it on clears the password.
        compose.onNode(isToggleable()).performClick()
        saveProfile()
        compose.waitUntilTrue { compose.onAllNodes(hasText("Удалить сохранённый пароль")).fetchSemanticsNodes().isEmpty() }
        assertFalse(serverProfile().medtrumPasswordSet)
    }

    @Test
    fun instructionAndAboutShowTheirItems() {
        // Each screen is scrolled until both its first and its last item are found.
        compose.open("\u0418\u043d\u0441\u0442\u0440\u0443\u043a\u0446\u0438\u044f")
        compose.waitForText("Кратко о приложении")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Быстрый старт"))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("‹ НАЗАД"))
        compose.onNodeWithText("‹ НАЗАД").performClick()
        compose.open("\u041e \u043f\u0440\u043e\u0435\u043a\u0442\u0435")
        compose.waitForText("О ПРИЛОЖЕНИИ")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Что умеет система"))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Спасибо, что пользуетесь DIA-1."))
    }

    @Test
    fun supportTicketSentListedAndAnswerShownAfterRefresh() {
        compose.open("\u041e\u0431\u0440\u0430\u0442\u043d\u0430\u044f \u0441\u0432\u044f\u0437\u044c")
        // Waits for the ticket list to load, since its empty-list text is checked next.
        compose.waitUntilTrue { !compose.viewModel().uiState.value.supportLoading }
        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasText("Пока нет обращений."))
        list.performScrollToNode(hasText("Вопрос"))
        // Switches the ticket kind to the other option before the subject and message are filled.
        compose.onNodeWithText("Вопрос").performClick()
        compose.onNodeWithText("Ошибка").performClick()
        compose.onNodeWithText("Тема").performTextInput("Нет графика")
        compose.onNodeWithText("Сообщение").performTextInput("Пустой экран")
        compose.onNodeWithText("Отправить").performClick()
        compose.waitForText("Сообщение отправлено")
        compose.waitUntilTrue { compose.viewModel().uiState.value.supportTickets.isNotEmpty() }
        list.performScrollToNode(hasText("Нет графика"))
        // The answer is added on the server, so it shows only after the refresh tap.
        standIn.server.answerTicket(compose.viewModel().uiState.value.supportTickets.single().id, "Обновите приложение")
        compose.onNodeWithText("Обновить").performClick()
        compose.waitForText("Обновите приложение")
        compose.onNodeWithText("Есть ответ").assertExists()
    }
}
