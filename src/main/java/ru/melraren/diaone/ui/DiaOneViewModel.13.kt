package ru.melraren.diaone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.melraren.diaone.data.ApiException
import ru.melraren.diaone.data.DashboardCacheStore
import ru.melraren.diaone.data.DiaOneRepository
import ru.melraren.diaone.data.GlucoseNotificationManager
import ru.melraren.diaone.data.GlucoseNotificationWorker
import ru.melraren.diaone.data.SessionExpiredException
import ru.melraren.diaone.widget.DiaOneWidgetProvider
import ru.melraren.diaone.widget.DiaOneWidgetStore

class DiaOneViewModel(application: Application) : AndroidViewModel(application) {
    private var autoRefreshJob: Job? = null
    private var refreshPending = false
    private val dashboardCacheStore = DashboardCacheStore(application)
    private val notificationManager = GlucoseNotificationManager(application)
    private val repository = DiaOneRepository(application)
    private val _uiState = MutableStateFlow(DiaOneUiState(authenticated = repository.isAuthenticated))

    private companion object

    private suspend fun refreshNow() {
        if (!_uiState.value.authenticated) return
        // Calls made during a refresh are not dropped; they set the flag that the finally block
        // turns into one extra run.
        if (_uiState.value.refreshInProgress) {
            refreshPending = true
            return
        }

        _uiState.value = _uiState.value.copy(
            refreshInProgress = true,
            lastError = null,
        )

        try {
            val capabilities = repository.loadCapabilities()
            val bundle = repository.loadDashboard(
                _uiState.value.period,
                _uiState.value.customDateRange,
                _uiState.value.percentileDays,
            )
            // One timestamp is shared by the cache, the widget and the state, so all three report
            // the same fetch time.
            val fetchedAt = System.currentTimeMillis()
            dashboardCacheStore.save(
                bundle = bundle,
                period = _uiState.value.period,
                customDateRange = _uiState.value.customDateRange,
                savedAtMillis = fetchedAt,
            )
            // The widget only takes default-period data, never a custom date range, and is skipped
            // when no widget is placed.
            if (DiaOneWidgetProvider.hasInstances(getApplication()) && _uiState.value.customDateRange == null) {
                DiaOneWidgetStore(getApplication()).save(bundle.glucose, fetchedAt)
                DiaOneWidgetProvider.updateAll(getApplication())
            }
            notificationManager.evaluate(
                snapshot = bundle.glucose.snapshot,
                settings = _uiState.value.deviceSettings,
            )
            _uiState.value = _uiState.value.copy(
                glucose = bundle.glucose.snapshot,
                dashboard = bundle.glucose,
                diary = bundle.diary,
                lastUpdatedLabel = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(Date()),
                connectionStatus = ConnectionStatus.ONLINE,
                cachedAtMillis = fetchedAt,
                refreshInProgress = false,
                capabilities = capabilities,
            )
        } catch (e: SessionExpiredException) {
            _uiState.value = signedOutState("Сессия завершена. Войдите снова.")
        } catch (e: Exception) {
            val cached = dashboardCacheStore.load()
            // HTTP 5xx responses are reported as a server problem rather than a lost connection
            val hasServerError = e is ApiException && e.statusCode >= 500
            val offlineMessage = when {
                // Saved data takes priority, so a 5xx is reported as cached rather than as a
                // server error whenever a cache exists.
                cached != null -> "Нет связи. Показаны последние сохранённые данные."
                hasServerError -> "Сервер временно недоступен"
                else -> "Нет подключения к сети"
            }
            // Data already on screen wins over the cache; cached values only fill fields that are
            // still empty.
            _uiState.value = _uiState.value.copy(
                lastError = offlineMessage,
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
            // A call that arrived while this refresh ran gets exactly one follow-up run here; the
            // flag is cleared first, so several such calls collapse into that single rerun.
            if (refreshPending && _uiState.value.authenticated) {
                refreshPending = false
                refreshNow()
            } else if (!_uiState.value.authenticated) {
                // A pending request is discarded once signed out, so it cannot fire after a later
                // sign-in.
                refreshPending = false
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The loop is stopped before the cache and widget are cleared, so a running refresh
            // cycle does not start another fetch after sign-out.
            stopForegroundUpdates()
            repository.logout()
            dashboardCacheStore.clear()
            DiaOneWidgetStore(getApplication()).clear()
            DiaOneWidgetProvider.updateAll(getApplication())
            GlucoseNotificationWorker.configure(getApplication(), false)
            _uiState.value = signedOutState()
        }
    }

    fun startForegroundUpdates() {
        if (autoRefreshJob?.isActive == true) return
        autoRefreshJob = viewModelScope.launch {
            while (isActive) {
                refreshNow()
                // 180 000 ms is 3 minutes, counted from the end of each refresh, not its start.
                delay(180_000)
            }
        }
    }

    fun stopForegroundUpdates() {
        autoRefreshJob?.cancel()
        autoRefreshJob = null
    }
}
