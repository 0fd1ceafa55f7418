package ru.melraren.diaone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.melraren.diaone.data.DashboardCacheStore
import ru.melraren.diaone.data.DiaOneRepository
import ru.melraren.diaone.data.SessionExpiredException
import ru.melraren.diaone.widget.DiaOneWidgetProvider
import ru.melraren.diaone.widget.DiaOneWidgetStore
import ru.melraren.diaone.widget.DiaOneWidgetWorker

class DiaOneViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DiaOneRepository(application)
    private val dashboardCacheStore = DashboardCacheStore(application)
    private val _uiState = MutableStateFlow(DiaOneUiState())
    fun checkForUpdates() {
        // viewModelScope starts on Dispatchers.Main.immediate, so from the main thread the flag
        // below is set before launch returns, and a repeated tap is ignored.
        if (_uiState.value.updateCheckInProgress) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(updateCheckInProgress = true, updateError = null)
            try {
                _uiState.value = _uiState.value.copy(
                    updateCheckInProgress = false,
                    updateInfo = repository.updateInfo()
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
        dashboardCacheStore.clear()

        val widgetStore = DiaOneWidgetStore(getApplication())
        widgetStore.clear()
        // Redraw first so widgets stop showing the cleared data, then refetch only if a widget
        // exists to receive it.
        DiaOneWidgetProvider.updateAll(getApplication())
        if (DiaOneWidgetProvider.hasInstances(getApplication())) {
            DiaOneWidgetWorker.enqueueImmediate(getApplication())
        }

        // Dropping the dashboard keeps the screen from showing data that is no longer cached.
        _uiState.value = _uiState.value.copy(
            dashboard = null
        )
    }

    fun showDiary() {
        _uiState.value = _uiState.value.copy(screen = AppScreen.DIARY, ingredientsError = null)
    }

    fun showIngredients() {
        _uiState.value = _uiState.value.copy(screen = AppScreen.INGREDIENTS, ingredientsError = null)
        // Ingredients are reloaded every time the screen opens, not only the first time.
        loadIngredients()
    }

    fun showDishes() {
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
        _uiState.value = _uiState.value.copy(
            screen = AppScreen.SUPPORT,
            supportError = null,
            supportMessage = null
        )
        loadSupportTickets()
    }

    fun loadSupportTickets() {
        // Same re-entry guard as checkForUpdates, keyed on supportLoading.
        if (_uiState.value.supportLoading) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(supportLoading = true, supportError = null)
            try {
                _uiState.value = _uiState.value.copy(
                    supportLoading = false,
                    supportTickets = repository.loadSupportTickets()
                )
            } catch (e: SessionExpiredException) {
                // Replaces the whole state, not just the support fields.
                _uiState.value = signedOutState("Сессия завершена. Войдите снова.")
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    supportLoading = false,
                    supportError = e.message ?: "Не удалось загрузить обращения"
                )
            }
        }
    }
}
