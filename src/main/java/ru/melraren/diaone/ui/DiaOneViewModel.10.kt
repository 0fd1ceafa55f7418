package ru.melraren.diaone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.melraren.diaone.data.ApiException
import ru.melraren.diaone.data.DiaOneRepository

class DiaOneViewModel(
    application: Application,
    private val repository: DiaOneRepository
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(DiaOneUiState())

    fun recalculateMealAnalysisPanel() {
        // Re-entry guard: a second call while a recalculation is in flight does nothing. The flag
        // itself is set inside the coroutine below.
        if (_uiState.value.mealAnalysisRecalculating) {
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                mealAnalysisRecalculating = true,
                mealAnalysisError = null
            )
            try {
                val result = repository.recalculateMealAnalysis()
                // The recalculation runs as a server job; wait for it before reloading.
                awaitBackgroundJob(result.job.id)
                // The state is re-read after the suspending calls, so fields changed meanwhile by
                // a concurrent save are kept. The summary and the cleared flag are published in
                // one update.
                _uiState.value = _uiState.value.copy(
                    mealAnalysisSummary = repository.loadMealAnalysis(),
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
        // This flag is separate from the recalculation flag, so a save can run while a
        // recalculation is in progress.
        if (_uiState.value.mealSettingsSaving) {
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                mealAnalysisError = null,
                mealSettingsSaving = true
            )
            try {
                repository.saveMealAnalysisSettings(
                    targetGlucose,
                    recommendationsEnabled,
                    lateCorrectionEnabled,
                    clearManualCoefficients,
                    manualUk
                )
                // Reload after saving so the summary reflects the new settings. On failure the
                // previous summary stays.
                _uiState.value = _uiState.value.copy(
                    mealAnalysisSummary = repository.loadMealAnalysis(),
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
}
