package ru.melraren.diaone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.melraren.diaone.data.DiaOneRepository
import ru.melraren.diaone.data.DiaryEditData
import ru.melraren.diaone.data.InsulinEditData
import ru.melraren.diaone.data.MealDoseEstimate

class DiaOneViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: DiaOneRepository
    private val _uiState = MutableStateFlow(DiaOneUiState())
    private var recommendationJob: Job? = null

    fun recalculateMealAnalysis(data: DiaryEditData) {
        // Cancelling the previous job first means only the latest request can write the
        // recommendation, so a slower, older one never overwrites newer results.
        recommendationJob?.cancel()
        recommendationJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(mealRecommendationUpdating = true)
            try {
                val mealAnalysis = repository.recalculateMealAnalysis()
                // The dose is requested only after the analysis job finishes, so it is computed
                // from the refreshed analysis.
                awaitBackgroundJob(mealAnalysis.job.id)
                val mealDose = repository.recommendMealDose(data)
                _uiState.value = _uiState.value.copy(
                    mealDoseRecommendation = mealDose,
                    mealRecommendationUpdating = false
                )
            } catch (error: CancellationException) {
                // A newer recalculation replaced this one; leave the state to it.
                throw error
            } catch (error: Exception) {
                // Any other failure replaces the recommendation with an error estimate and clears
                // the updating flag, so the UI never stays in the updating state.
                _uiState.value = _uiState.value.copy(
                    mealDoseRecommendation = MealDoseEstimate("error", "Не удалось пересчитать анализ"),
                    mealRecommendationUpdating = false
                )
            }
        }
    }

    fun saveDiary(data: DiaryEditData) {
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
            // The previous error is cleared before the action runs, so a later success shows no
            // stale message.
            _uiState.value = _uiState.value.copy(error = null, isEditorSaving = true)
            try {
                action()
                _uiState.value = _uiState.value.copy(
                    editingDiary = null,
                    editingInsulin = null,
                    isEditorSaving = false,
                    mealDoseRecommendation = null,
                    mealRecommendationUpdating = false
                )
                refresh()
            } catch (error: Exception) {
                // The editing fields are left untouched on failure, so the editor stays open with
                // its data for a retry.
                _uiState.value = _uiState.value.copy(error = errorMessage, isEditorSaving = false)
            }
        }
    }
}
