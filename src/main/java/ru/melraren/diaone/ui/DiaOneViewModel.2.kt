package ru.melraren.diaone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.melraren.diaone.data.ApiException
import ru.melraren.diaone.data.DeviceSettings
import ru.melraren.diaone.data.DiaOneRepository
import ru.melraren.diaone.data.GlucoseNotificationManager
import ru.melraren.diaone.data.GlucoseNotificationWorker
import ru.melraren.diaone.data.ThemeMode
import ru.melraren.diaone.data.ThemePreferenceStore
import ru.melraren.diaone.widget.DiaOneWidgetProvider

class DiaOneViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DiaOneRepository(application)
    private val glucoseNotifications = GlucoseNotificationManager(application, repository)
    private val themePreferenceStore = ThemePreferenceStore(application)
    private val _uiState = MutableStateFlow(
        DiaOneUiState(
            themeMode = themePreferenceStore.load(),
            deviceSettings = themePreferenceStore.loadSettings(),
        )
    )
    /**
     * Null means no background period has been recorded since the last foreground.
     */
    private var backgroundedAtMillis: Long? = null

    fun register(username: String, password: String, passwordConfirm: String) {
        // Only the username is trimmed; passwords are checked and sent as typed.
        val cleanUsername = username.trim()
        if (cleanUsername.isBlank() || password.isBlank() || passwordConfirm.isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "Заполните все поля")
            return
        }
        if (password != passwordConfirm) {
            _uiState.value = _uiState.value.copy(errorMessage = "Пароли не совпадают")
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(loading = true, errorMessage = null)
            try {
                val session = repository.register(cleanUsername, password, passwordConfirm)
                // The whole state is rebuilt rather than copied, so earlier messages and screen
                // are dropped and settings are reloaded from the store.
                _uiState.value = DiaOneUiState(
                    themeMode = themePreferenceStore.load(),
                    deviceSettings = themePreferenceStore.loadSettings(),
                    authenticated = true,
                    username = session.username,
                    sessionUsername = session.username,
                )
                GlucoseNotificationWorker.configure(getApplication(), _uiState.value.deviceSettings.notificationsEnabled)
                startForegroundUpdates()
                checkForUpdates()
                refreshNow()
            } catch (error: ApiException) {
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    errorMessage = error.message ?: "Не удалось создать пользователя"
                )
            } catch (error: Exception) {
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    errorMessage = "Нет связи с сервером"
                )
            }
        }
    }

    fun setThemeMode(mode: ThemeMode) {
        updateDeviceSettings { it.copy(themeMode = mode) }
        DiaOneWidgetProvider.updateAll(getApplication())
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        updateDeviceSettings { it.copy(notificationsEnabled = enabled) }
        // The worker is enabled only when a saved session exists as well.
        GlucoseNotificationWorker.configure(
            getApplication(),
            enabled && repository.savedSession() != null,
        )
    }

    fun setNotifyLow(enabled: Boolean) = updateDeviceSettings { it.copy(notifyLow = enabled) }

    fun setNotifyHigh(enabled: Boolean) = updateDeviceSettings { it.copy(notifyHigh = enabled) }

    fun setNotificationThresholds(low: Double, high: Double) {
        // Low must be within 1–20, high within 1–30, and low strictly below high; 3.9/10.0 passes,
        // 10.0/10.0 is rejected.
        if (low !in 1.0..20.0 || high !in 1.0..30.0 || low >= high) {
            _uiState.value = _uiState.value.copy(infoMessage = "Проверьте границы коридора")
            return
        }
        updateDeviceSettings {
            it.copy(lowThreshold = low, highThreshold = high)
        }
        // The band state is reset after new thresholds are saved.
        glucoseNotifications.resetBand()
        _uiState.value = _uiState.value.copy(infoMessage = "Коридор уведомлений сохранён")
    }

    fun sendTestNotification() {
        // A false result shows the prompt to allow notifications instead.
        val sent = glucoseNotifications.sendTest()
        _uiState.value = _uiState.value.copy(
            infoMessage = if (sent) {
                "Тестовое уведомление отправлено"
            } else {
                "Разрешите уведомления для DIA-1 в настройках Android"
            },
        )
    }

    fun setBiometricEnabled(enabled: Boolean) =
        updateDeviceSettings { it.copy(biometricEnabled = enabled) }

    fun setBiometricTimeout(minutes: Int) =
        updateDeviceSettings { it.copy(biometricTimeoutMinutes = minutes) }

    private fun updateDeviceSettings(transform: (DeviceSettings) -> DeviceSettings) {
        val updated = transform(_uiState.value.deviceSettings)
        themePreferenceStore.saveSettings(updated)
        // Turning notifications off also resets the band state.
        if (!updated.notificationsEnabled) glucoseNotifications.resetBand()
        // themeMode is mirrored from the settings so both fields stay equal.
        _uiState.value = _uiState.value.copy(
            deviceSettings = updated,
            themeMode = updated.themeMode,
        )
    }

    fun unlockDevice() {
        _uiState.value = _uiState.value.copy(locked = false)
    }

    // Locks the app when biometrics are on and it stayed in background at least the configured timeout.
    fun onAppForeground() {
        val settings = _uiState.value.deviceSettings
        // Minutes are multiplied as Long, so 5 minutes gives 300000 ms; a timeout of 0 locks on
        // every return.
        val timeoutMillis = settings.biometricTimeoutMinutes * 60_000L
        val backgroundedAt = backgroundedAtMillis
        // With no recorded background time, elapsed is Long.MAX_VALUE, so an authenticated user
        // with biometrics on is locked on this foreground.
        val elapsed = backgroundedAt?.let { System.currentTimeMillis() - it } ?: Long.MAX_VALUE
        if (_uiState.value.authenticated && settings.biometricEnabled && elapsed >= timeoutMillis) {
            _uiState.value = _uiState.value.copy(locked = true)
        }
        // Cleared so the next measurement starts from a fresh onAppBackground.
        backgroundedAtMillis = null
        startForegroundUpdates()
    }

    fun onAppBackground() {
        backgroundedAtMillis = System.currentTimeMillis()
        stopForegroundUpdates()
    }

    fun showSettings() {
        _uiState.value = _uiState.value.copy(screen = AppScreen.SETTINGS)
        checkForUpdates()
    }

    private companion object
}
