package ru.melraren.diaone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.melraren.diaone.data.DiaOneRepository
import ru.melraren.diaone.data.DiaryEditData
import ru.melraren.diaone.data.InsulinEditData
import ru.melraren.diaone.data.MealDoseEstimate

class DiaOneViewModel(
    application: Application,
    private val repository: DiaOneRepository
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(DiaOneUiState())
    private var recommendationJob: Job? = null

    fun openDiaryEditor(id: Long?) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                // Form data is loaded on the first open only and reused from the state afterwards.
                val formData = _uiState.value.formData ?: repository.loadDiaryFormData()
                // Read once so the shown time and the default meal type use the same hour.
                val nowTime = LocalTime.now()
                // A new entry is prefilled when there is no id or the stored entry was not found
                val entry = id?.let { repository.loadDiaryDetail(it) } ?: DiaryEditData(
                    entryDate = LocalDate.now().toString(),
                    entryTime = nowTime.format(DateTimeFormatter.ofPattern("HH:mm")),
                    mealTypeId = defaultMealTypeId(formData, nowTime.hour),
                    bloodGlucose = _uiState.value.glucose?.currentValue,
                    products = emptyList(),
                    insulinEntries = emptyList()
                )
                // Clears any estimate left from an earlier entry.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    formData = formData,
                    diaryEditorEntry = entry,
                    mealDoseEstimate = null,
                    recommendationLoading = false
                )
            } catch (exception: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = "Не удалось открыть форму дневника")
            }
        }
    }

    fun openInsulinEditor(id: Long? = null) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                // A new entry is prefilled when there is no id or the stored entry was not found.
                val insulin = id?.let { repository.loadInsulinDetail(it) } ?: InsulinEditData(
                    entryDate = LocalDate.now().toString(),
                    entryTime = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")),
                    insulinUnits = 0.0,
                    insulinType = 1
                )
                _uiState.value = _uiState.value.copy(isLoading = false, insulinEditorEntry = insulin)
            } catch (exception: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = "Не удалось открыть форму инсулина")
            }
        }
    }

    fun closeEditor() {
        // Cancelling first stops a running estimate from reappearing after the editor is closed.
        recommendationJob?.cancel()
        _uiState.value = _uiState.value.copy(
            diaryEditorEntry = null,
            insulinEditorEntry = null,
            mealDoseEstimate = null,
            recommendationLoading = false
        )
    }

    fun requestMealDose(data: DiaryEditData) {
        // Only the latest request may publish; an older, slower call would otherwise replace a
        // newer estimate.
        recommendationJob?.cancel()
        recommendationJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(recommendationLoading = true)
            try {
                val estimate = repository.recommendMealDose(data)
                _uiState.value = _uiState.value.copy(recommendationLoading = false, mealDoseEstimate = estimate)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                _uiState.value = _uiState.value.copy(
                    recommendationLoading = false,
                    mealDoseEstimate = MealDoseEstimate(
                        status = "error",
                        summary = "Не удалось рассчитать оценку"
                    )
                )
            }
        }
    }

    fun clearMealDose() {
        // Cancelling first stops a running estimate from reappearing after it is cleared.
        recommendationJob?.cancel()
        _uiState.value = _uiState.value.copy(recommendationLoading = false, mealDoseEstimate = null)
    }

}
