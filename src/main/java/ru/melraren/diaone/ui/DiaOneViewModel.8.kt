package ru.melraren.diaone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.melraren.diaone.data.DiaOneRepository
import ru.melraren.diaone.data.DiabetesStatsPeriod

class DiaOneViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DiaOneRepository(application)
    private val _uiState = MutableStateFlow(DiaOneUiState())

    fun toggleStats() {
        val statsExpanded = _uiState.value.statsExpanded
        _uiState.value = _uiState.value.copy(statsExpanded = !statsExpanded)
        // Load the statistics the first time the panel is opened
        if (!statsExpanded && _uiState.value.diabetesStats.isEmpty()) {
            viewModelScope.launch {
                _uiState.value = _uiState.value.copy(statsLoading = true)
                try {
                    _uiState.value = _uiState.value.copy(
                        diabetesStats = repository.loadDiabetesStats(),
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
        // Only one refresh runs at a time. A call made while any period is still recalculating is
        // dropped, not queued.
        if (_uiState.value.statsRefreshingDays != null) {
            return
        }
        viewModelScope.launch {
            // Clears the last error so it does not show during the new attempt.
            _uiState.value = _uiState.value.copy(statsRefreshingDays = days, statsError = null)
            try {
                val stats = repository.refreshDiabetesStats(days)
                val current = _uiState.value.diabetesStats
                // Replace only the recalculated period, keep the others as they were
                val updated = listOf(7, 14, 21).map { periodDays ->
                    if (periodDays == days) {
                        DiabetesStatsPeriod(periodDays, stats)
                    } else {
                        // The list always holds 7, 14 and 21 in that order. A period with no
                        // earlier result gets null stats instead of being left out.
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
        _uiState.value = _uiState.value.copy(
            modelPanelExpanded = !modelPanelExpanded,
            modelError = null
        )
        // The status stays null until a load succeeds, so reopening after a failure loads again.
        if (!modelPanelExpanded && _uiState.value.modelStatus == null) {
            loadModelStatus()
        }
    }

    private fun loadModelStatus() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(modelLoading = true)
            try {
                var status = repository.loadModelStatus()
                _uiState.value = _uiState.value.copy(
                    modelStatus = status,
                    modelLoading = false,
                    modelBackgroundRunning = status.job?.active == true
                )
                // If training is still running, wait for it and reload the final status
                val job = status.job?.takeIf { it.active } ?: return@launch
                // modelLoading is already false here, so the first status stays visible while this
                // suspends. viewModelScope cancels the wait when the ViewModel is cleared.
                awaitBackgroundJob(job.id)
                status = repository.loadModelStatus()
                _uiState.value = _uiState.value.copy(
                    modelStatus = status,
                    modelBackgroundRunning = false,
                    modelTrainStatus = "Обучение завершено"
                )
            } catch (e: Exception) {
                // Catches failures from both loads and resets both flags so no spinner is left
                // running.
                _uiState.value = _uiState.value.copy(
                    modelLoading = false,
                    modelBackgroundRunning = false,
                    modelError = "Не удалось получить состояние модели"
                )
            }
        }
    }
}
