package ru.melraren.diaone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.melraren.diaone.data.ApiException
import ru.melraren.diaone.data.DashboardCacheStore
import ru.melraren.diaone.data.DashboardPeriod
import ru.melraren.diaone.data.DiaOneApi
import ru.melraren.diaone.data.DiaOneRepository
import ru.melraren.diaone.data.GlucoseNotificationManager
import ru.melraren.diaone.data.GlucoseNotificationWorker
import ru.melraren.diaone.data.SecureTokenStore
import ru.melraren.diaone.data.ThemePreferenceStore

class DiaOneViewModel(application: Application) : AndroidViewModel(application) {
    private val themePreferenceStore = ThemePreferenceStore(application)
    private val dashboardCacheStore = DashboardCacheStore(application)
    private val notificationManager = GlucoseNotificationManager(application)
    private val repository = DiaOneRepository(DiaOneApi(), SecureTokenStore(application))
    private val _uiState = MutableStateFlow(initialState())
    val uiState: StateFlow<DiaOneUiState> = _uiState.asStateFlow()
    private var recommendationJob: Job? = null
    private var backgroundedAtMillis: Long? = null
    private var refreshPending = false
    private var autoRefreshJob: Job? = null

    init {
        // Background notifications run only when the setting is on and a session is saved.
        GlucoseNotificationWorker.configure(
            context = application,
            enabled = themePreferenceStore.loadSettings().notificationsEnabled &&
                repository.savedSession() != null,
        )
        if (_uiState.value.authenticated) checkForUpdates()
    }

    private fun initialState(): DiaOneUiState {
        val deviceSettings = themePreferenceStore.loadSettings()
        val session = repository.savedSession()
        // The cached dashboard is read only when a session is saved, so a signed-out start shows
        // no earlier glucose or diary data.
        val cached = if (session == null) null else dashboardCacheStore.load()
        // The biometric lock applies only to a saved session, and a loaded cache starts the status
        // as CACHED.
        return DiaOneUiState(
            themeMode = deviceSettings.themeMode,
            deviceSettings = deviceSettings,
            biometricLockEnabled = session != null && deviceSettings.biometricEnabled,
            connectionStatus = if (cached != null) ConnectionStatus.CACHED else ConnectionStatus.WAITING,
            lastUpdatedAtMillis = cached?.savedAtMillis,
            authenticated = session != null,
            sessionUsername = session?.username.orEmpty(),
            rememberedUsername = session?.username ?: repository.lastUsername(),
            glucose = cached?.bundle?.glucose?.snapshot,
            glucoseDashboard = cached?.bundle?.glucose,
            diary = cached?.bundle?.diary.orEmpty(),
            period = cached?.period ?: DashboardPeriod.DAY,
            customRange = cached?.customRange,
        )
    }

    private fun signedOutState(error: String? = null): DiaOneUiState {
        val themeMode = themePreferenceStore.load()
        val deviceSettings = themePreferenceStore.loadSettings()
        return DiaOneUiState(
            themeMode = themeMode,
            deviceSettings = deviceSettings,
            connectionStatus = if (error == null) ConnectionStatus.WAITING else ConnectionStatus.SESSION_EXPIRED,
            rememberedUsername = repository.lastUsername(),
            error = error,
        )
    }

    fun login(username: String, password: String) {
        // The blank check is applied before trimming. Only the username is trimmed, and the
        // password is sent unchanged.
        if (username.isBlank() || password.isBlank()) {
            _uiState.value = _uiState.value.copy(error = "Введите имя пользователя и пароль")
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val session = repository.login(username.trim(), password)
                // State is built anew rather than copied, so the previous period, custom range,
                // cached data and error fall back to their defaults.
                _uiState.value = DiaOneUiState(
                    authenticated = true,
                    sessionUsername = session.username,
                    rememberedUsername = session.username,
                    themeMode = themePreferenceStore.load(),
                    deviceSettings = themePreferenceStore.loadSettings(),
                )
                // The worker is enabled here because at startup it was configured off while no
                // session existed.
                GlucoseNotificationWorker.configure(
                    context = getApplication(),
                    enabled = _uiState.value.deviceSettings.notificationsEnabled,
                )
                startForegroundUpdates()
                checkForUpdates()
                refreshNow()
            } catch (error: ApiException) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = when (error.statusCode) {
                        // On login a 401 means bad credentials, not an expired session.
                        401 -> "Неверное имя пользователя или пароль"
                        else -> "Сервер временно недоступен"
                    },
                )
            } catch (_: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Нет связи с сервером",
                )
            }
        }
    }

    fun refresh() {
        viewModelScope.launch { refreshNow() }
    }

    fun showRegistration() {
        _uiState.value = _uiState.value.copy(showRegistration = true, registrationError = null, error = null)
    }

    fun hideRegistration() {
        _uiState.value = _uiState.value.copy(showRegistration = false, registrationError = null)
    }

    private suspend fun refreshNow() {
        // If the session has disappeared, periodic updates stop and the screen returns to the
        // signed-out state.
        if (!repository.hasSession) {
            stopForegroundUpdates()
            _uiState.value = signedOutState()
            return
        }
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        try {
            // The fetch uses the currently selected period and custom range.
            val fresh = repository.getFreshBundle(_uiState.value.period, _uiState.value.customRange)
            val previousGlucose = _uiState.value.glucose
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                checking = false,
                authenticated = true,
                connectionStatus = ConnectionStatus.LIVE,
                lastUpdatedAtMillis = System.currentTimeMillis(),
                glucose = fresh.glucose.snapshot,
                glucoseDashboard = fresh.glucose,
                diary = fresh.diary,
                wearStatus = repository.getWearStatus(),
                error = null,
            )
            // A reading whose sugar value does not parse as a number is still displayed but never
            // triggers a notification.
            if (fresh.glucose.snapshot.sugar.toDoubleOrNull() != null) notificationManager.notifyIfNeeded(fresh.glucose.snapshot)
        } catch (error: ApiException) {
            // Other failures keep whatever glucose is on screen. Status becomes ERROR only when
            // nothing has been shown yet, otherwise CACHED.
            when (error.statusCode) {
                // A 401 during refresh clears the saved session and stops periodic updates. The
                // non-null error gives SESSION_EXPIRED rather than WAITING.
                401 -> {
                    repository.logout()
                    stopForegroundUpdates()
                    _uiState.value = signedOutState(error = "Сессия истекла. Войдите снова")
                }
                else -> _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    checking = false,
                    connectionStatus = if (_uiState.value.glucose == null) ConnectionStatus.ERROR else ConnectionStatus.CACHED,
                    error = "Сервер временно недоступен",
                )
            }
        } catch (_: Exception) {
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                checking = false,
                connectionStatus = if (_uiState.value.glucose == null) ConnectionStatus.ERROR else ConnectionStatus.CACHED,
                error = "Нет связи с сервером",
            )
        }
    }

    private companion object {
        /**
         * 3 * 60 * 1000 = 180000 ms, i.e. three minutes.
         */
        private const val REFRESH_INTERVAL_MS = 3 * 60 * 1000L
    }
}
