package ru.melraren.diaone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.melraren.diaone.data.DiaOneRepository

class DiaOneViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DiaOneRepository(application)
    private val _uiState = MutableStateFlow(DiaOneUiState())
    fun trainModel() {
        // A second call while training is already in progress is ignored.
        if (_uiState.value.modelTraining) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                modelTraining = true,
                chatMessage = null,
                error = null,
            )
            try {
                val submit = repository.trainModel()
                _uiState.value = _uiState.value.copy(
                    chatMessage = submit.message,
                )
                // An "error" or "cancelled" job throws here, so the catch clears modelTraining.
                // The submit message stays visible until then.
                awaitBackgroundJob(submit.job.id)
                val status = repository.loadModelStatus()
                _uiState.value = _uiState.value.copy(
                    modelStatus = status,
                    modelTraining = false,
                    chatMessage = "Обучение завершено",
                )
                refresh()
            } catch (e: Exception) {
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
        // Analysis loads only on the first expand. It stays null after a failed load, so expanding
        // again retries.
        if (nextExpanded && _uiState.value.mealAnalysis == null) {
            loadMealAnalysis()
        }
    }

    // Polls the job every 3 seconds until it succeeds, fails or is cancelled.
    private suspend fun awaitBackgroundJob(jobId: Long) {
        while (true) {
            val job = repository.loadJobStatus(jobId)
            // Any status other than the three terminal ones keeps polling. Exceptions from
            // loadJobStatus propagate to the caller.
            when (job.status) {
                "success" -> return
                "error", "cancelled" -> throw IllegalStateException(job.error ?: "Фоновая задача не выполнена")
            }
            // delay is cancellable, so polling stops when viewModelScope is cancelled.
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
}
