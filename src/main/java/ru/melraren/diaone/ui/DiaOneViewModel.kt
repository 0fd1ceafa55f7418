/*
 * Drives the app's screens from one DiaOneUiState held in a StateFlow. Each action reads the
 * current value and publishes a new one, usually by copy; sign-in, registration and session loss
 * build a fresh state instead. Network work runs in viewModelScope coroutines that call
 * DiaOneRepository. Each coroutine first raises a per-feature busy or loading flag and turns
 * failures into message fields, and a SessionExpiredException in several loaders and in refreshNow
 * sends the user back to the signed-out state. Dashboard data flows through refreshNow, which is
 * shared by manual refreshes, a three-minute foreground loop and reloads after saves; it also
 * writes the disk cache, feeds the home-screen widget and evaluates glucose notifications. Device
 * settings are persisted in ThemePreferenceStore and mirrored into the state, and the UI's
 * lifecycle calls start and stop the refresh loop and decide when the biometric lock applies.
 */
package ru.melraren.diaone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.DateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.melraren.diaone.data.ApiException
import ru.melraren.diaone.data.CustomDateRange
import ru.melraren.diaone.data.DashboardCacheStore
import ru.melraren.diaone.data.DashboardPeriod
import ru.melraren.diaone.data.DeviceSettings
import ru.melraren.diaone.data.DiaOneApi
import ru.melraren.diaone.data.DiaOneRepository
import ru.melraren.diaone.data.DiabetesStatsPeriod
import ru.melraren.diaone.data.DiaryEditData
import ru.melraren.diaone.data.DiaryFormData
import ru.melraren.diaone.data.DishDraft
import ru.melraren.diaone.data.GlucoseNotificationManager
import ru.melraren.diaone.data.GlucoseNotificationWorker
import ru.melraren.diaone.data.IngredientDraft
import ru.melraren.diaone.data.IngredientItem
import ru.melraren.diaone.data.InsulinEditData
import ru.melraren.diaone.data.MealDoseEstimate
import ru.melraren.diaone.data.SecureTokenStore
import ru.melraren.diaone.data.SessionExpiredException
import ru.melraren.diaone.data.ThemeMode
import ru.melraren.diaone.data.ThemePreferenceStore
import ru.melraren.diaone.data.UserProfileDraft
import ru.melraren.diaone.widget.DiaOneWidgetProvider
import ru.melraren.diaone.widget.DiaOneWidgetStore
import ru.melraren.diaone.widget.DiaOneWidgetWorker

/**
 * Extends AndroidViewModel so getApplication() can be handed to the widget, worker and store
 * helpers; the state, the jobs and the background timestamp below live as long as this instance.
 */
class DiaOneViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Source of DeviceSettings and the theme: read at construction, sign-in and sign-out, and
     * written only through updateDeviceSettings.
     */
    private val themePreferenceStore = ThemePreferenceStore(application)
    /**
     * Holds the last successful dashboard bundle with its period, custom range and fetch time. It
     * is written by every successful refreshNow, read at start only when a session exists and
     * again when a refresh fails, and cleared by logout and clearLocalCache.
     */
    private val dashboardCacheStore = DashboardCacheStore(application)
    /**
     * Receives each fresh glucose snapshot for threshold checks and has its band reset when the
     * corridor changes or notifications are off.
     */
    private val notificationManager = GlucoseNotificationManager(application)
    private val repository = DiaOneRepository(DiaOneApi(), SecureTokenStore(application))
    /**
     * Must stay below the three stores and the repository, because initialState() reads them while
     * the object is still being constructed.
     */
    private val _uiState = MutableStateFlow(initialState())
    val uiState: StateFlow<DiaOneUiState> = _uiState.asStateFlow()
    /**
     * At most one meal-dose request or editor recalculation is kept; each new one cancels the
     * previous, and closeEditor and clearMealDose cancel it as well.
     */
    private var recommendationJob: Job? = null
    /**
     * Wall-clock time of the last onAppBackground. It is null before the first background and
     * again after each onAppForeground, which treats null as an endless absence.
     */
    private var backgroundedAtMillis: Long? = null
    /**
     * Set when refreshNow is called while another refresh runs. The running refresh consumes it in
     * its finally block and refreshes once more, so several overlapping calls collapse into one
     * extra pass.
     */
    private var refreshPending = false
    /**
     * The foreground polling loop, kept so startForegroundUpdates never starts a second loop and
     * stopForegroundUpdates can cancel it.
     */
    private var autoRefreshJob: Job? = null

    init {
        // The background worker is switched on only when notifications are enabled and a session
        // is stored, so a signed-out install starts with it configured off.
        GlucoseNotificationWorker.configure(
            context = application,
            enabled = themePreferenceStore.loadSettings().notificationsEnabled &&
                repository.savedSession() != null,
        )
        // The update check runs at construction only for a restored session; login and register
        // start their own check after signing in.
        if (_uiState.value.authenticated) checkForUpdates()
    }

    /**
     * Builds the first state from disk. Example: a saved session with biometrics on and a cache
     * gives deviceLocked true, status CACHED, and the dashboard, diary, period and range taken
     * from the cache. With no session, the cache is ignored, the status is WAITING, the period is
     * DAY, and the remembered name falls back to lastUsername().
     */
    private fun initialState(): DiaOneUiState {
        val deviceSettings = themePreferenceStore.loadSettings()
        val session = repository.savedSession()
        // Without a session the cache is not even loaded, so the sign-in screen starts with no
        // dashboard data.
        val cached = if (session == null) null else dashboardCacheStore.load()
        return DiaOneUiState(
            themeMode = deviceSettings.themeMode,
            deviceSettings = deviceSettings,
            deviceLocked = session != null && deviceSettings.biometricEnabled,
            connectionStatus = if (cached != null) ConnectionStatus.CACHED else ConnectionStatus.WAITING,
            cachedAtMillis = cached?.savedAtMillis,
            authenticated = session != null,
            username = session?.username.orEmpty(),
            rememberedUsername = session?.username ?: repository.lastUsername().orEmpty(),
            glucose = cached?.bundle?.glucose?.snapshot,
            dashboard = cached?.bundle?.glucose,
            diary = cached?.bundle?.diary.orEmpty(),
            period = cached?.period ?: DashboardPeriod.DAY,
            customDateRange = cached?.customRange,
        )
    }

    /**
     * Builds a state from scratch, so dashboard, lists, editors and busy flags take their
     * DiaOneUiState defaults; only theme, device settings, the last username and the error
     * survive. A non-null error marks SESSION_EXPIRED, while logout passes none and gets WAITING.
     */
    private fun signedOutState(error: String? = null): DiaOneUiState {
        val themeMode = themePreferenceStore.load()
        val deviceSettings = themePreferenceStore.loadSettings()
        return DiaOneUiState(
            themeMode = themeMode,
            deviceSettings = deviceSettings,
            connectionStatus = if (error == null) ConnectionStatus.WAITING else ConnectionStatus.SESSION_EXPIRED,
            rememberedUsername = repository.lastUsername().orEmpty(),
            error = error,
        )
    }

    fun login(username: String, password: String) {
        // Blank fields are rejected before any network call, and the coroutine below is not
        // started.
        if (username.isBlank() || password.isBlank()) {
            _uiState.value = _uiState.value.copy(error = "Введите имя пользователя и пароль")
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(loginInProgress = true, error = null)
            try {
                // Only the username is trimmed; the password is sent exactly as typed.
                val session = repository.login(username.trim(), password)
                // A new state rather than a copy, so nothing from a previous account, an old error
                // or the sign-in form carries over. loginInProgress takes its default here.
                _uiState.value = DiaOneUiState(
                    authenticated = true,
                    username = session.username,
                    rememberedUsername = session.username,
                    themeMode = themePreferenceStore.load(),
                    deviceSettings = themePreferenceStore.loadSettings(),
                )
                // The session now exists, so only the stored preference decides whether the worker
                // runs.
                GlucoseNotificationWorker.configure(
                    context = getApplication(),
                    enabled = _uiState.value.deviceSettings.notificationsEnabled,
                )
                // Starts the polling loop. The refreshNow call below either performs the first
                // load or, if the loop's refresh is already running, only marks a pending pass.
                startForegroundUpdates()
                checkForUpdates()
                refreshNow()
            } catch (error: ApiException) {
                _uiState.value = _uiState.value.copy(
                    loginInProgress = false,
                    error = when (error.statusCode) {
                        401 -> "Неверное имя пользователя или пароль"
                        else -> "Сервер временно недоступен"
                    },
                )
            } catch (_: Exception) {
                _uiState.value = _uiState.value.copy(
                    loginInProgress = false,
                    error = "Нет связи с сервером",
                )
            }
        }
    }

    /**
     * Fire-and-forget wrapper for callers that must not wait; refreshNow itself decides whether to
     * run now or later.
     */
    fun refresh() {
        viewModelScope.launch { refreshNow() }
    }

    fun showRegistration() {
        // Clears both the registration error and the sign-in error, so the form opens clean.
        _uiState.value = _uiState.value.copy(registrationVisible = true, registrationError = null, error = null)
    }

    fun hideRegistration() {
        _uiState.value = _uiState.value.copy(registrationVisible = false, registrationError = null)
    }

    fun register(username: String, password: String, passwordConfirm: String) {
        // Only the username is trimmed. The passwords are compared and sent as typed, so "abc" and
        // "abc " count as a mismatch.
        val cleanUsername = username.trim()
        if (cleanUsername.isBlank() || password.isBlank() || passwordConfirm.isBlank()) {
            _uiState.value = _uiState.value.copy(registrationError = "Заполните все поля")
            return
        }
        // Checked after the blank test, so an empty confirmation reports missing fields rather
        // than a mismatch.
        if (password != passwordConfirm) {
            _uiState.value = _uiState.value.copy(registrationError = "Пароли не совпадают")
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(registrationInProgress = true, registrationError = null)
            try {
                // The confirmation is sent to the server too, besides the local equality check
                // above.
                val session = repository.register(cleanUsername, password, passwordConfirm)
                // As in login, the signed-in state is rebuilt from scratch, with
                // registrationInProgress and registrationVisible taking their defaults.
                _uiState.value = DiaOneUiState(
                    themeMode = themePreferenceStore.load(),
                    deviceSettings = themePreferenceStore.loadSettings(),
                    authenticated = true,
                    username = session.username,
                )
                GlucoseNotificationWorker.configure(getApplication(), _uiState.value.deviceSettings.notificationsEnabled)
                startForegroundUpdates()
                checkForUpdates()
                refreshNow()
            } catch (error: ApiException) {
                // Shows the server's exception message when it has one, else a generic creation
                // failure.
                _uiState.value = _uiState.value.copy(
                    registrationInProgress = false,
                    registrationError = error.message ?: "Не удалось создать пользователя"
                )
            } catch (error: Exception) {
                _uiState.value = _uiState.value.copy(
                    registrationInProgress = false,
                    registrationError = "Нет связи с сервером"
                )
            }
        }
    }

    fun setThemeMode(mode: ThemeMode) {
        updateDeviceSettings { it.copy(themeMode = mode) }
        // Widgets are redrawn after the new theme has been saved.
        DiaOneWidgetProvider.updateAll(getApplication())
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        updateDeviceSettings { it.copy(notificationsEnabled = enabled) }
        // The worker starts only while a session exists. Enabling while signed out stores the
        // preference, and login reads it later to configure the worker.
        GlucoseNotificationWorker.configure(
            getApplication(),
            enabled && repository.savedSession() != null,
        )
    }

    fun setNotifyLow(enabled: Boolean) = updateDeviceSettings { it.copy(notifyLow = enabled) }

    fun setNotifyHigh(enabled: Boolean) = updateDeviceSettings { it.copy(notifyHigh = enabled) }

    fun setNotificationThresholds(low: Double, high: Double) {
        // Example: low 3.9 and high 10.0 pass. Low 12 with high 10 fails on low >= high, and low
        // 25 fails the 1–20 range; every rejection only sets a message and saves nothing.
        if (low !in 1.0..20.0 || high !in 1.0..30.0 || low >= high) {
            _uiState.value = _uiState.value.copy(notificationMessage = "Проверьте границы коридора")
            return
        }
        updateDeviceSettings {
            it.copy(notificationLowThreshold = low, notificationHighThreshold = high)
        }
        // Clears the manager's band tracking once the new corridor is saved, the same call
        // updateDeviceSettings makes when notifications are off.
        notificationManager.resetBand()
        _uiState.value = _uiState.value.copy(notificationMessage = "Коридор уведомлений сохранён")
    }

    fun sendTestNotification() {
        // sendTest() returning false selects the message that asks the user to allow notifications
        // in system settings.
        val sent = notificationManager.sendTest()
        _uiState.value = _uiState.value.copy(
            notificationMessage = if (sent) {
                "Тестовое уведомление отправлено"
            } else {
                "Разрешите уведомления для DIA-1 в настройках Android"
            },
        )
    }

    fun setBiometricEnabled(enabled: Boolean) =
        updateDeviceSettings { it.copy(biometricEnabled = enabled) }

    /**
     * Read by onAppForeground as minutes; a value of 0 makes every return to the foreground lock
     * the app while biometrics are on.
     */
    fun setBiometricTimeout(minutes: Int) =
        updateDeviceSettings { it.copy(biometricTimeoutMinutes = minutes) }

    /**
     * Every device-setting setter goes through here. It applies transform to the settings in the
     * current state, saves the result, then publishes it, so the store and the state hold the same
     * settings and themeMode mirrors settings.themeMode.
     */
    private fun updateDeviceSettings(transform: (DeviceSettings) -> DeviceSettings) {
        val updated = transform(_uiState.value.deviceSettings)
        themePreferenceStore.saveSettings(updated)
        // Runs on any save while notifications are disabled, not only on the switch that turns
        // them off.
        if (!updated.notificationsEnabled) notificationManager.resetBand()
        _uiState.value = _uiState.value.copy(
            deviceSettings = updated,
            themeMode = updated.themeMode,
        )
    }

    fun unlockDevice() {
        // Only clears the flag; the biometric result itself is not checked here.
        _uiState.value = _uiState.value.copy(deviceLocked = false)
    }

    // Locks the app when biometrics are on and it stayed in background at least the configured timeout.
    fun onAppForeground() {
        val settings = _uiState.value.deviceSettings
        // Example: a 5-minute timeout gives 300000 ms. A 2-minute absence (120000 ms) stays
        // unlocked, while a 6-minute absence locks.
        val timeoutMillis = settings.biometricTimeoutMinutes * 60_000L
        val backgroundedAt = backgroundedAtMillis
        // With no recorded background time, such as a cold start, the elapsed time counts as
        // infinite, so an enabled lock always applies.
        val elapsed = backgroundedAt?.let { System.currentTimeMillis() - it } ?: Long.MAX_VALUE
        // Signed-out users are never locked, whatever the settings say.
        if (_uiState.value.authenticated && settings.biometricEnabled && elapsed >= timeoutMillis) {
            _uiState.value = _uiState.value.copy(deviceLocked = true)
        }
        // Cleared so a later foreground call without a background in between measures from
        // scratch.
        backgroundedAtMillis = null
        // Resumes polling; startForegroundUpdates returns at once if the loop is still active.
        startForegroundUpdates()
    }

    fun onAppBackground() {
        // Recorded before polling stops, and used by the next onAppForeground to measure the
        // absence.
        backgroundedAtMillis = System.currentTimeMillis()
        stopForegroundUpdates()
    }

    fun showSettings() {
        // Opening settings always triggers an update check, which is skipped if one is already
        // running.
        _uiState.value = _uiState.value.copy(screen = AppScreen.SETTINGS)
        checkForUpdates()
    }

    fun checkForUpdates() {
        // Guards against parallel checks; the flag is cleared on both success and failure.
        if (_uiState.value.updateCheckInProgress) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(updateCheckInProgress = true, updateError = null)
            try {
                val updateInfo = repository.updateInfo()
                _uiState.value = _uiState.value.copy(
                    updateCheckInProgress = false,
                    updateInfo = updateInfo
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    updateError = "Не удалось проверить обновление",
                    updateCheckInProgress = false
                )
            }
        }
    }

    fun clearLocalCache() {
        // Removes the stored dashboard, so a failed refresh right after this finds no cache and
        // reports offline or server error instead of CACHED.
        dashboardCacheStore.clear()

        DiaOneWidgetStore(getApplication()).clear()
        DiaOneWidgetProvider.updateAll(getApplication())
        // The widget worker is queued only when at least one widget exists; the empty widgets are
        // redrawn either way.
        if (DiaOneWidgetProvider.hasInstances(getApplication())) {
            DiaOneWidgetWorker.enqueueImmediate(getApplication())
        }

        // Only dashboard and cachedAtMillis are cleared; glucose, diary and connection status stay
        // in memory until the next refresh replaces them.
        _uiState.value = _uiState.value.copy(
            dashboard = null,
            cachedAtMillis = null
        )
    }

    fun showDiary() {
        // Switches screens without loading anything, since diary entries arrive with each
        // dashboard refresh.
        _uiState.value = _uiState.value.copy(screen = AppScreen.DIARY, ingredientsError = null)
    }

    fun showIngredients() {
        // Each visit reloads the list; a load already in progress makes the call return without
        // starting another.
        _uiState.value = _uiState.value.copy(screen = AppScreen.INGREDIENTS, ingredientsError = null)
        loadIngredients()
    }

    fun showDishes() {
        // Like ingredients, dishes are reloaded on every visit, with the earlier error cleared
        // first.
        _uiState.value = _uiState.value.copy(screen = AppScreen.DISHES, dishesError = null)
        loadDishes()
    }

    fun showInstruction() {
        _uiState.value = _uiState.value.copy(screen = AppScreen.INSTRUCTION)
    }

    fun showAbout() {
        _uiState.value = _uiState.value.copy(screen = AppScreen.ABOUT)
    }

    fun showSupport() {
        // Clears the previous send result and error before the ticket list is reloaded.
        _uiState.value = _uiState.value.copy(
            screen = AppScreen.SUPPORT,
            supportError = null,
            supportMessage = null
        )
        loadSupportTickets()
    }

    fun loadSupportTickets() {
        // Returns while a load is in progress, so repeated navigation cannot start overlapping
        // requests.
        if (_uiState.value.supportLoading) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(supportLoading = true, supportError = null)
            try {
                val tickets = repository.loadSupportTickets()
                _uiState.value = _uiState.value.copy(
                    supportLoading = false,
                    supportTickets = tickets
                )
            } catch (e: SessionExpiredException) {
                // An expired session replaces the whole state, closing the support screen and
                // signing the user out.
                _uiState.value = signedOutState("Сессия завершена. Войдите снова.")
            } catch (e: Exception) {
                // Shows the exception's own message when present, else a generic load failure.
                _uiState.value = _uiState.value.copy(
                    supportLoading = false,
                    supportError = e.message ?: "Не удалось загрузить обращения"
                )
            }
        }
    }

    fun sendSupportTicket(category: String, subject: String, body: String) {
        // Blank subject or body, or a send in progress, returns silently with no error shown.
        if (subject.isBlank() || body.isBlank() || _uiState.value.supportSending) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(supportSending = true, supportError = null, supportMessage = null)
            try {
                // Subject and body are trimmed before sending; the category is passed on
                // unchanged.
                repository.createSupportTicket(category, subject.trim(), body.trim())
                _uiState.value = _uiState.value.copy(
                    supportSending = false,
                    supportMessage = "Сообщение отправлено",
                )
                // The list is reloaded after sending; if a load is already running, the call
                // returns without a second one.
                loadSupportTickets()
            } catch (error: SessionExpiredException) {
                _uiState.value = signedOutState("Сессия завершена. Войдите снова.")
            } catch (error: Exception) {
                _uiState.value = _uiState.value.copy(
                    supportSending = false,
                    supportError = error.message ?: "Не удалось отправить сообщение",
                )
            }
        }
    }

    fun showProfile() {
        _uiState.value = _uiState.value.copy(screen = AppScreen.PROFILE, profileError = null, profileMessage = null)
        // The profile is fetched again on each visit, with old messages cleared.
        loadProfile()
    }

    fun loadProfile() {
        // Skipped while a load runs; the flag is cleared on every outcome except session expiry,
        // which resets the whole state.
        if (_uiState.value.profileLoading) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(profileLoading = true, profileError = null)
            try {
                val settings = repository.loadProfile()
                _uiState.value = _uiState.value.copy(profile = settings, profileLoading = false)
            } catch (error: SessionExpiredException) {
                _uiState.value = signedOutState("Сессия завершена. Войдите снова.")
            } catch (error: Exception) {
                _uiState.value = _uiState.value.copy(
                    profileLoading = false,
                    profileError = error.message ?: "Не удалось загрузить профиль",
                )
            }
        }
    }

    fun saveProfile(draft: UserProfileDraft) {
        if (_uiState.value.profileSaving) return
        // The flag is raised before the coroutine starts, so a second tap arriving before it runs
        // is already ignored.
        _uiState.value = _uiState.value.copy(
            profileSaving = true,
            profileError = null,
            profileMessage = null,
        )
        viewModelScope.launch {
            try {
                repository.saveProfile(draft)
                // The saved profile is read back from the server rather than taken from the draft,
                // so the screen shows what was actually stored.
                val profile = repository.loadProfile()
                _uiState.value = _uiState.value.copy(
                    profileSaving = false,
                    profileMessage = "Профиль сохранён",
                    profile = profile,
                )
                // The dashboard is reloaded after the profile is saved, inside this coroutine and
                // after profileSaving is already cleared.
                refreshNow()
            } catch (_: SessionExpiredException) {
                _uiState.value = signedOutState("Сессия завершена. Войдите снова.")
            } catch (exception: Exception) {
                _uiState.value = _uiState.value.copy(
                    profileSaving = false,
                    profileError = exception.message ?: "Не удалось сохранить профиль",
                )
            }
        }
    }

    fun loadDishes() {
        if (_uiState.value.dishesLoading) return
        // Set before launching, so the guard above also stops a second call made before the
        // coroutine starts.
        _uiState.value = _uiState.value.copy(dishesLoading = true, dishesError = null)
        viewModelScope.launch {
            try {
                val dishes = repository.loadDishes()
                // Fetched one after the other; a failure in either shows the dishes error, and
                // neither list is updated.
                val (ingredients, units) = repository.loadIngredients()
                _uiState.value = _uiState.value.copy(
                    dishesLoading = false,
                    dishes = dishes,
                    ingredients = ingredients,
                    measureUnits = units,
                )
            } catch (_: SessionExpiredException) {
                _uiState.value = signedOutState("Сессия завершена. Войдите снова.")
            } catch (_: Exception) {
                _uiState.value = _uiState.value.copy(
                    dishesLoading = false,
                    dishesError = "Не удалось загрузить блюда",
                )
            }
        }
    }

    fun openDishEditor(id: Long?) {
        if (id == null) {
            // A new dish starts from an empty draft.
            _uiState.value = _uiState.value.copy(
                dishEditor = DishDraft(),
                dishesError = null,
            )
            return
        }

        viewModelScope.launch {
            // dishBusy also makes saveDish and deleteDish return at once until the detail has
            // arrived.
            _uiState.value = _uiState.value.copy(dishBusy = true, dishesError = null)
            try {
                val dish = repository.loadDishDetail(id)
                _uiState.value = _uiState.value.copy(
                    dishEditor = dish,
                    dishBusy = false,
                )
            } catch (e: Exception) {
                // On failure dishEditor keeps its previous value, so no editor opens.
                _uiState.value = _uiState.value.copy(dishBusy = false, dishesError = "Не удалось открыть блюдо")
            }
        }
    }

    fun closeDishEditor() {
        // dishesError and dishBusy are left as they are.
        _uiState.value = _uiState.value.copy(dishEditor = null)
    }

    fun saveDish(draft: DishDraft) {
        // Ignore while another dish operation is running.
        if (_uiState.value.dishBusy) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(dishBusy = true, dishesError = null)
            try {
                // Saves, then reloads the whole list, so ids and values come from the server.
                repository.saveDish(draft)
                val dishes = repository.loadDishes()
                // The editor closes only on success; on failure it stays open with the draft and
                // an error.
                _uiState.value = _uiState.value.copy(
                    dishes = dishes,
                    dishEditor = null,
                    dishBusy = false,
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(dishBusy = false, dishesError = "Не удалось сохранить блюдо")
            }
        }
    }

    fun deleteDish(id: Long) {
        // Ignore while another dish operation is running.
        if (_uiState.value.dishBusy) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(dishBusy = true, dishesError = null)
            try {
                repository.deleteDish(id)
                val dishes = repository.loadDishes()
                _uiState.value = _uiState.value.copy(
                    dishes = dishes,
                    dishBusy = false,
                )
            } catch (e: Exception) {
                // Any failure, not only one caused by a dish still in use, shows the message about
                // the dish possibly being used in the diary.
                _uiState.value = _uiState.value.copy(dishBusy = false, dishesError = "Не удалось удалить блюдо: возможно, оно используется в дневнике")
            }
        }
    }

    fun loadIngredients() {
        // Skipped while a load runs; the session check below is what distinguishes an expired
        // session from other failures.
        if (_uiState.value.ingredientsLoading) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(ingredientsLoading = true, ingredientsError = null)
            try {
                val (ingredients, units) = repository.loadIngredients()
                _uiState.value = _uiState.value.copy(ingredientsLoading = false, ingredients = ingredients, measureUnits = units)
            } catch (_: SessionExpiredException) {
                _uiState.value = signedOutState("Сессия завершена. Войдите снова.")
            } catch (_: Exception) {
                _uiState.value = _uiState.value.copy(ingredientsLoading = false, ingredientsError = "Не удалось загрузить ингредиенты")
            }
        }
    }

    fun openIngredientEditor(item: IngredientItem? = null) {
        // Unit choice example: editing an item keeps its unit. A new ingredient with units whose
        // ids are 3 and 5 gets 3, and with no units loaded it gets 0.
        val measureUnitId = item?.measureUnitId ?: _uiState.value.measureUnits.firstOrNull()?.id ?: 0L
        // IngredientDraft is built positionally, so this argument order must match its
        // constructor: id, name, proteins, fats, carbohydrates, GI (50 for a new item) and unit.
        _uiState.value = _uiState.value.copy(
            ingredientEditor = IngredientDraft(
                item?.id,
                item?.name.orEmpty(),
                item?.proteins ?: 0.0,
                item?.fats ?: 0.0,
                item?.carbohydrates ?: 0.0,
                item?.gi ?: 50,
                measureUnitId,
            ),
            ingredientsError = null,
        )
    }

    fun closeIngredientEditor() {
        _uiState.value = _uiState.value.copy(ingredientEditor = null)
    }

    fun saveIngredient(draft: IngredientDraft) {
        // Another save or delete running makes this return silently.
        if (_uiState.value.ingredientBusy) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(ingredientBusy = true, ingredientsError = null)
            try {
                // After saving, the ingredient and unit lists are both fetched again before the
                // editor closes.
                repository.saveIngredient(draft)
                val (ingredients, units) = repository.loadIngredients()
                // Cached dishes are emptied after any ingredient change, so they are fetched
                // again rather than kept.
                _uiState.value = _uiState.value.copy(
                    dishes = emptyList(),
                    ingredientBusy = false,
                    ingredientEditor = null,
                    ingredients = ingredients,
                    measureUnits = units,
                )
            } catch (_: Exception) {
                _uiState.value = _uiState.value.copy(ingredientBusy = false, ingredientsError = "Не удалось сохранить ингредиент")
            }
        }
    }

    fun deleteIngredient(id: Long) {
        if (_uiState.value.ingredientBusy) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(ingredientBusy = true, ingredientsError = null)
            try {
                // On failure the list is not reloaded and the dish list is left as it was.
                repository.deleteIngredient(id)
                val (ingredients, units) = repository.loadIngredients()
                _uiState.value = _uiState.value.copy(
                    dishes = emptyList(),
                    ingredientBusy = false,
                    ingredients = ingredients,
                    measureUnits = units,
                )
            } catch (_: Exception) {
                _uiState.value = _uiState.value.copy(ingredientBusy = false, ingredientsError = "Не удалось удалить ингредиент: возможно, он используется в блюде или дневнике")
            }
        }
    }

    fun selectPeriod(period: DashboardPeriod) {
        // Example: with DAY already chosen and no custom range, choosing DAY does nothing. If a
        // custom range is set, choosing DAY clears it and refreshes.
        if (_uiState.value.period == period && _uiState.value.customDateRange == null) return
        _uiState.value = _uiState.value.copy(period = period, customDateRange = null)
        refresh()
    }

    fun selectDateRange(range: CustomDateRange) {
        // Sets only the range and keeps the period; refreshNow sends both, along with
        // percentileDays. Picking the same range again still refreshes.
        _uiState.value = _uiState.value.copy(customDateRange = range)
        refresh()
    }

    fun selectPercentileDays(days: Int) {
        // Any other value, for example 10, throws IllegalArgumentException before the state
        // changes.
        require(days in listOf(7, 14, 21))
        // Selecting the already chosen number of days switches the percentile view off
        val percentileDays = _uiState.value.percentileDays
        _uiState.value = _uiState.value.copy(
            percentileDays = if (percentileDays == days) null else days,
        )
        // Both turning the view on and switching it off reload the dashboard, since percentileDays
        // is part of the dashboard request.
        refresh()
    }

    fun toggleStats() {
        // Read before the flip: false means the panel is being opened now.
        val statsExpanded = _uiState.value.statsExpanded
        _uiState.value = _uiState.value.copy(statsExpanded = !statsExpanded)
        // Load the statistics the first time the panel is opened
        if (!statsExpanded && _uiState.value.diabetesStats.isEmpty()) {
            viewModelScope.launch {
                // statsError is not cleared here; refreshStats is what clears it.
                _uiState.value = _uiState.value.copy(statsLoading = true)
                try {
                    val diabetesStats = repository.loadDiabetesStats()
                    _uiState.value = _uiState.value.copy(
                        diabetesStats = diabetesStats,
                        statsLoading = false
                    )
                } catch (e: Exception) {
                    _uiState.value = _uiState.value.copy(
                        statsLoading = false,
                        statsError = "Не удалось загрузить анализ"
                    )
                }
            }
        }
    }

    fun refreshStats(days: Int) {
        // Only one period is recalculated at a time; a request for another period while one runs
        // is dropped.
        if (_uiState.value.statsRefreshingDays != null) {
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(statsRefreshingDays = days, statsError = null)
            try {
                // Only the freshly recalculated period comes from this call; the other periods are
                // taken from state, not from the server.
                val stats = repository.refreshDiabetesStats(days)
                val current = _uiState.value.diabetesStats
                // Replace only the recalculated period, keep the others as they were
                val updated = listOf(7, 14, 21).map { periodDays ->
                    if (periodDays == days) {
                        DiabetesStatsPeriod(periodDays, stats)
                    } else {
                        current.firstOrNull { it.days == periodDays } ?: DiabetesStatsPeriod(periodDays, null)
                    }
                }
                _uiState.value = _uiState.value.copy(
                    diabetesStats = updated,
                    statsRefreshingDays = null
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    statsRefreshingDays = null,
                    statsError = "Не удалось пересчитать анализ за $days дней"
                )
            }
        }
    }

    fun toggleModelPanel() {
        val modelPanelExpanded = _uiState.value.modelPanelExpanded
        // Any earlier model error is cleared on both opening and closing.
        _uiState.value = _uiState.value.copy(
            modelPanelExpanded = !modelPanelExpanded,
            modelError = null
        )
        // Status is fetched only on opening and only if none has been loaded, so reopening shows
        // the earlier status.
        if (!modelPanelExpanded && _uiState.value.modelStatus == null) {
            loadModelStatus()
        }
    }

    private fun loadModelStatus() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(modelStatusLoading = true)
            try {
                var status = repository.loadModelStatus()
                // modelTraining follows the server job, so trainModel stays blocked while a job
                // started elsewhere is still active.
                _uiState.value = _uiState.value.copy(
                    modelStatus = status,
                    modelStatusLoading = false,
                    modelTraining = status.job?.active == true
                )
                // If training is still running, wait for it and reload the final status
                val job = status.job?.takeIf { it.active } ?: return@launch
                // modelStatusLoading is already false here, so the first status stays visible while this
                // suspends. viewModelScope cancels the wait when the ViewModel is cleared.
                awaitBackgroundJob(job.id)
                // Reloaded once the job succeeds; a failed or cancelled job throws from
                // awaitBackgroundJob and shows the model error instead.
                status = repository.loadModelStatus()
                _uiState.value = _uiState.value.copy(
                    modelStatus = status,
                    modelTraining = false,
                    modelMessage = "Обучение завершено"
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    modelStatusLoading = false,
                    modelTraining = false,
                    modelError = "Не удалось получить состояние модели"
                )
            }
        }
    }

    fun trainModel() {
        // Blocks a second training run, including one found running by loadModelStatus.
        if (_uiState.value.modelTraining) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                modelTraining = true,
                modelMessage = null,
                error = null,
            )
            try {
                // The server's submit message is shown while training runs, then replaced by the
                // completion text.
                val submit = repository.trainModel()
                _uiState.value = _uiState.value.copy(
                    modelMessage = submit.message,
                )
                awaitBackgroundJob(submit.job.id)
                val status = repository.loadModelStatus()
                _uiState.value = _uiState.value.copy(
                    modelStatus = status,
                    modelTraining = false,
                    modelMessage = "Обучение завершено",
                )
                // The dashboard is reloaded after training finishes.
                refresh()
            } catch (e: Exception) {
                // Failures go to the general error field, not modelError, and any submit message
                // already shown is left in place.
                _uiState.value = _uiState.value.copy(
                    modelTraining = false,
                    error = "Не удалось обучить модель",
                )
            }
        }
    }

    fun toggleMealAnalysis() {
        val nextExpanded = !_uiState.value.mealAnalysisExpanded
        _uiState.value = _uiState.value.copy(
            mealAnalysisExpanded = nextExpanded,
            mealAnalysisError = null,
        )
        // Analysis loads only the first time the panel opens; a load failure leaves it null, so
        // the next opening tries again.
        if (nextExpanded && _uiState.value.mealAnalysis == null) {
            loadMealAnalysis()
        }
    }

    // Polls the job every 3 seconds until it succeeds, fails or is cancelled.
    private suspend fun awaitBackgroundJob(jobId: Long) {
        while (true) {
            // Each poll is one request. A network error propagates to the caller's catch block
            // just like a failed job.
            val job = repository.loadJobStatus(jobId)
            // Any other status keeps polling every 3 s with no attempt limit; only cancellation of
            // the calling coroutine, such as ViewModel clearing or recommendationJob.cancel(),
            // ends the wait early.
            when (job.status) {
                "success" -> return
                "error", "cancelled" -> throw IllegalStateException(job.error ?: "Фоновая задача не выполнена")
            }
            delay(3_000)
        }
    }

    private fun loadMealAnalysis() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                mealAnalysisLoading = true,
            )
            try {
                val analysis = repository.loadMealAnalysis()
                _uiState.value = _uiState.value.copy(
                    mealAnalysis = analysis,
                    mealAnalysisLoading = false,
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    mealAnalysisLoading = false,
                    mealAnalysisError = "Не удалось загрузить анализ еды",
                )
            }
        }
    }

    fun recalculateMealAnalysisPanel() {
        // Returns while a recalculation is running, so the panel cannot submit a second server
        // job.
        if (_uiState.value.mealAnalysisRecalculating) {
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                mealAnalysisRecalculating = true,
                mealAnalysisError = null
            )
            try {
                // Starts the server job; the exact same call is used by the editor's
                // recalculateMealAnalysis.
                val result = repository.recalculateMealAnalysis()
                // The recalculation runs as a server job; wait for it before reloading.
                awaitBackgroundJob(result.job.id)
                val mealAnalysis = repository.loadMealAnalysis()
                _uiState.value = _uiState.value.copy(
                    mealAnalysis = mealAnalysis,
                    mealAnalysisRecalculating = false
                )
            } catch (e: ApiException) {
                _uiState.value = _uiState.value.copy(
                    mealAnalysisRecalculating = false,
                    // 409 means a recalculation is already running.
                    mealAnalysisError = if (e.statusCode == 409) {
                        "Расчёт уже выполняется"
                    } else {
                        "Не удалось пересчитать анализ еды"
                    }
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    mealAnalysisRecalculating = false,
                    mealAnalysisError = "Не удалось пересчитать анализ еды"
                )
            }
        }
    }

    fun saveMealSettings(
        targetGlucose: Double,
        recommendationsEnabled: Boolean,
        lateCorrectionEnabled: Boolean,
        clearManualCoefficients: Boolean,
        manualUk: Map<String, Double>
    ) {
        // Skips the call while a save is running; the flag is cleared on success and failure
        // alike.
        if (_uiState.value.mealSettingsSaving) {
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                mealAnalysisError = null,
                mealSettingsSaving = true
            )
            try {
                // manualUk is passed through as given; clearManualCoefficients decides on the
                // server side what happens to stored values.
                repository.saveMealAnalysisSettings(
                    targetGlucose,
                    recommendationsEnabled,
                    lateCorrectionEnabled,
                    clearManualCoefficients,
                    manualUk
                )
                // Read back after saving, so the panel shows values recomputed with the new
                // settings.
                val mealAnalysis = repository.loadMealAnalysis()
                _uiState.value = _uiState.value.copy(
                    mealAnalysis = mealAnalysis,
                    mealSettingsSaving = false
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    mealAnalysisError = "Не удалось сохранить настройки оценки",
                    mealSettingsSaving = false
                )
            }
        }
    }

    fun openDiaryEditor(id: Long?) {
        // No guard: each call launches its own load, and the last one to finish decides which
        // entry is open.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(editorInProgress = true, error = null)
            try {
                // Form data is loaded once and then reused from state for every later editor.
                val formData = _uiState.value.formData ?: repository.loadDiaryFormData()
                // One reading of the clock feeds both the HH:mm field and the hour for meal-type
                // selection, so the two always agree.
                val nowTime = LocalTime.now()
                // A new entry is prefilled when there is no id or the stored entry was not found
                val entry = id?.let { repository.loadDiaryDetail(it) } ?: DiaryEditData(
                    date = LocalDate.now().toString(),
                    time = nowTime.format(DateTimeFormatter.ofPattern("HH:mm")),
                    mealTypeId = defaultMealTypeId(formData, nowTime.hour),
                    sugar = _uiState.value.glucose?.currentValue,
                    ingredients = emptyList(),
                    dishes = emptyList()
                )
                // Any estimate or recommendation flag from a previous entry is cleared when the
                // editor opens.
                _uiState.value = _uiState.value.copy(
                    editorInProgress = false,
                    formData = formData,
                    diaryEditor = entry,
                    mealDoseEstimate = null,
                    recommendationInProgress = false
                )
            } catch (exception: Exception) {
                _uiState.value = _uiState.value.copy(editorInProgress = false, error = "Не удалось открыть форму дневника")
            }
        }
    }

    fun openInsulinEditor(id: Long? = null) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(editorInProgress = true, error = null)
            try {
                // A new insulin entry uses today's date, the current HH:mm, dose 0.0 and type 1;
                // an existing one is loaded by id.
                val insulin = id?.let { repository.loadInsulinDetail(it) } ?: InsulinEditData(
                    date = LocalDate.now().toString(),
                    time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")),
                    dose = 0.0,
                    insulinType = 1
                )
                _uiState.value = _uiState.value.copy(editorInProgress = false, insulinEditor = insulin)
            } catch (exception: Exception) {
                _uiState.value = _uiState.value.copy(editorInProgress = false, error = "Не удалось открыть форму инсулина")
            }
        }
    }

    fun closeEditor() {
        // Cancelled first, so a recommendation still running cannot write an estimate after the
        // editor closes.
        recommendationJob?.cancel()
        _uiState.value = _uiState.value.copy(
            diaryEditor = null,
            insulinEditor = null,
            mealDoseEstimate = null,
            recommendationInProgress = false
        )
    }

    fun requestMealDose(data: DiaryEditData) {
        recommendationJob?.cancel()
        // Replacing the job means only the latest form data can publish an estimate.
        recommendationJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(recommendationInProgress = true)
            try {
                val estimate = repository.recommendMealDose(data)
                _uiState.value = _uiState.value.copy(recommendationInProgress = false, mealDoseEstimate = estimate)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // Failures appear as an estimate with status "error" in the editor, not in the
                // general error field.
                _uiState.value = _uiState.value.copy(
                    recommendationInProgress = false,
                    mealDoseEstimate = MealDoseEstimate(
                        status = "error",
                        message = "Не удалось рассчитать оценку"
                    )
                )
            }
        }
    }

    fun clearMealDose() {
        recommendationJob?.cancel()
        // Also clears the in-progress flag, since the cancelled job no longer resets it.
        _uiState.value = _uiState.value.copy(recommendationInProgress = false, mealDoseEstimate = null)
    }

    fun recalculateMealAnalysis(data: DiaryEditData) {
        recommendationJob?.cancel()
        recommendationJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(recommendationInProgress = true)
            try {
                // Starts the same server recalculation as the panel; afterwards the estimate is
                // computed with the form data given here.
                val recalculation = repository.recalculateMealAnalysis()
                awaitBackgroundJob(recalculation.job.id)
                val mealDose = repository.recommendMealDose(data)
                _uiState.value = _uiState.value.copy(
                    mealDoseEstimate = mealDose,
                    recommendationInProgress = false
                )
            } catch (error: CancellationException) {
                // A newer recalculation replaced this one; leave the state to it.
                throw error
            } catch (error: Exception) {
                _uiState.value = _uiState.value.copy(
                    mealDoseEstimate = MealDoseEstimate("error", "Не удалось пересчитать анализ"),
                    recommendationInProgress = false
                )
            }
        }
    }

    fun saveDiary(data: DiaryEditData) {
        // The four save and delete actions share runEditorAction and differ only in the repository
        // call and the failure text.
        runEditorAction("Не удалось сохранить запись") {
            repository.saveDiary(data)
        }
    }

    fun saveInsulin(data: InsulinEditData) {
        runEditorAction("Не удалось сохранить инсулин") {
            repository.saveInsulin(data)
        }
    }

    fun deleteDiary(id: Long) {
        runEditorAction("Не удалось удалить запись") {
            repository.deleteDiary(id)
        }
    }

    fun deleteInsulin(id: Long) {
        runEditorAction("Не удалось удалить инсулин") {
            repository.deleteInsulin(id)
        }
    }

    // On success the editor and the meal recommendation are cleared and the data is reloaded.
    private fun runEditorAction(errorMessage: String, action: suspend () -> Unit) {
        viewModelScope.launch {
            // editorInProgress also covers loading in openDiaryEditor and openInsulinEditor, so
            // these actions share the flag with editor opening.
            _uiState.value = _uiState.value.copy(error = null, editorInProgress = true)
            try {
                action()
                // Both editors are closed, whichever one started the action.
                _uiState.value = _uiState.value.copy(
                    diaryEditor = null,
                    insulinEditor = null,
                    editorInProgress = false,
                    mealDoseEstimate = null,
                    recommendationInProgress = false
                )
                // The reload is launched separately, so the editor closes without waiting for new
                // dashboard data.
                refresh()
            } catch (error: Exception) {
                // On failure both editors stay open with their data, and only the given message is
                // shown.
                _uiState.value = _uiState.value.copy(error = errorMessage, editorInProgress = false)
            }
        }
    }

    /**
     * Single-flight dashboard load shared by the polling loop, refresh() and the post-save
     * reloads. A second call while one runs only sets refreshPending, and the running call repeats
     * once in its finally block. Signed-out callers return at once.
     */
    private suspend fun refreshNow() {
        if (!_uiState.value.authenticated) return
        if (_uiState.value.refreshInProgress) {
            refreshPending = true
            return
        }

        // The previous error is cleared as the refresh starts, so a success leaves no stale
        // offline message.
        _uiState.value = _uiState.value.copy(
            refreshInProgress = true,
            error = null,
        )

        try {
            // Capabilities and the dashboard are fetched in sequence; a failure in either takes
            // the failure branch, and neither is published.
            val capabilities = repository.loadCapabilities()
            // Period, custom range and percentile days are read from state now, so a selection
            // changed during the request is picked up by the pending pass, not this one.
            val bundle = repository.loadDashboard(
                _uiState.value.period,
                _uiState.value.customDateRange,
                _uiState.value.percentileDays,
            )
            // One timestamp is shared by the disk cache, the widget store and cachedAtMillis, so
            // all three report the same fetch time.
            val fetchedAt = System.currentTimeMillis()
            // Saved before the state is published, so a crash after this point still leaves the
            // newest data on disk.
            dashboardCacheStore.save(
                bundle = bundle,
                period = _uiState.value.period,
                customRange = _uiState.value.customDateRange,
                savedAtMillis = fetchedAt,
            )
            // The widget is fed only when one exists and only for standard periods; data for a
            // custom date range never reaches the widget store.
            if (DiaOneWidgetProvider.hasInstances(getApplication()) && _uiState.value.customDateRange == null) {
                DiaOneWidgetStore(getApplication()).save(bundle.glucose, fetchedAt)
                DiaOneWidgetProvider.updateAll(getApplication())
            }
            // Each successful fetch passes the snapshot and current settings to the notification
            // manager, which handles the thresholds itself.
            notificationManager.evaluate(
                snapshot = bundle.glucose.snapshot,
                settings = _uiState.value.deviceSettings,
            )
            // refreshInProgress is cleared here and in the failure branch before finally runs, so
            // the repeated refreshNow call below passes the in-progress check.
            _uiState.value = _uiState.value.copy(
                glucose = bundle.glucose.snapshot,
                dashboard = bundle.glucose,
                diary = bundle.diary,
                refreshedAt = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(Date()),
                connectionStatus = ConnectionStatus.ONLINE,
                cachedAtMillis = fetchedAt,
                refreshInProgress = false,
                capabilities = capabilities,
            )
        } catch (e: SessionExpiredException) {
            // An expired session replaces the state. authenticated becomes false, so the finally
            // block drops any pending pass.
            _uiState.value = signedOutState("Сессия завершена. Войдите снова.")
        } catch (e: Exception) {
            // The disk cache is checked only to choose the message and fill gaps; values already
            // on screen are kept in preference to it.
            val cached = dashboardCacheStore.load()
            // HTTP 5xx responses are reported as a server problem rather than a lost connection
            val hasServerError = e is ApiException && e.statusCode >= 500
            // A cache takes priority over the error kind. Example: a 503 with a cache gives CACHED
            // and the stale-data message, while a 503 without one gives SERVER_ERROR, and a
            // timeout without one gives OFFLINE.
            val offlineMessage = when {
                cached != null -> "Нет связи. Показаны последние сохранённые данные."
                hasServerError -> "Сервер временно недоступен"
                else -> "Нет подключения к сети"
            }
            _uiState.value = _uiState.value.copy(
                error = offlineMessage,
                connectionStatus = when {
                    cached != null -> ConnectionStatus.CACHED
                    hasServerError -> ConnectionStatus.SERVER_ERROR
                    else -> ConnectionStatus.OFFLINE
                },
                cachedAtMillis = _uiState.value.cachedAtMillis ?: cached?.savedAtMillis,
                glucose = _uiState.value.glucose ?: cached?.bundle?.glucose?.snapshot,
                dashboard = _uiState.value.dashboard ?: cached?.bundle?.glucose,
                diary = _uiState.value.diary.ifEmpty { cached?.bundle?.diary.orEmpty() },
                refreshInProgress = false,
            )
        } finally {
            // Runs the queued pass once; if calls arrive during it, it queues yet another, so
            // bursts of calls never run in parallel.
            if (refreshPending && _uiState.value.authenticated) {
                refreshPending = false
                refreshNow()
            } else if (!_uiState.value.authenticated) {
                // After sign-out a queued request is discarded rather than kept for the next
                // session.
                refreshPending = false
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Polling stops first, so no loop refresh runs while the session is being removed.
            stopForegroundUpdates()
            // The session is dropped through the repository before the local data is cleared.
            repository.logout()
            // The cache and widget store are cleared so the next user or sign-in screen sees none
            // of this account's data.
            dashboardCacheStore.clear()
            DiaOneWidgetStore(getApplication()).clear()
            DiaOneWidgetProvider.updateAll(getApplication())
            // The worker is switched off whatever the notification preference; login turns it back
            // on from the stored setting.
            GlucoseNotificationWorker.configure(getApplication(), false)
            // No error is passed, so the signed-out state reports WAITING rather than
            // SESSION_EXPIRED.
            _uiState.value = signedOutState()
        }
    }

    fun startForegroundUpdates() {
        // Repeated calls, as from onAppForeground and login, keep the single running loop.
        if (autoRefreshJob?.isActive == true) return
        autoRefreshJob = viewModelScope.launch {
            while (isActive) {
                // Called inline, so the next delay starts only after this refresh and any pending
                // pass it triggers have finished.
                refreshNow()
                // Counted from the end of each refresh, not its start.
                delay(REFRESH_INTERVAL_MS)
            }
        }
    }

    fun stopForegroundUpdates() {
        // Cancelling interrupts the delay or the running refresh; the reference is nulled so the
        // next start creates a fresh loop.
        autoRefreshJob?.cancel()
        autoRefreshJob = null
    }

    // Picks the meal type whose name matches the time of day, else the first one, else 0.
    private fun defaultMealTypeId(formData: DiaryFormData, hour: Int): Long {
        // Hour mapping: 7–9 looks for the first keyword, 13–14 the second and 18–19 the third,
        // while every other hour, for example 8 p.m. or 11 a.m., looks for the last one.
        val mealName = when (hour) {
            in 7..9 -> "завтрак"
            in 13..14 -> "обед"
            in 18..19 -> "ужин"
            else -> "перекус"
        }

        // Matching is a case-insensitive substring search in list order. If no name matches, the
        // first meal type is used, and with an empty list the result is 0.
        return formData.mealTypes
            .firstOrNull { it.name.contains(mealName, ignoreCase = true) }
            ?.id
            ?: formData.mealTypes.firstOrNull()?.id
            ?: 0L
    }

    private companion object {
        /**
         * 3 × 60 × 1000 = 180000 ms, three minutes of pause between the end of one loop refresh
         * and the start of the next.
         */
        private const val REFRESH_INTERVAL_MS = 3 * 60 * 1000L
        /** Пробрасывает переданное исключение дальше без изменений. */
        private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException = throw thrown
    }
}
