package ru.melraren.diaone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.melraren.diaone.data.DiaOneRepository
import ru.melraren.diaone.data.SessionExpiredException
import ru.melraren.diaone.data.UserProfileDraft

class DiaOneViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Construction fails unless the application is a DiaOneApplication.
     */
    private val app = application as DiaOneApplication
    private val repository: DiaOneRepository = app.repository
    private val _uiState = MutableStateFlow(DiaOneUiState())

    fun saveProfile(draft: UserProfileDraft) {
        // The flag is set before launching, so repeated calls during a save are dropped.
        if (_uiState.value.profileSaving) return
        _uiState.value = _uiState.value.copy(
            profileSaving = true,
            profileError = null,
            profileMessage = null,
        )
        viewModelScope.launch {
            try {
                repository.saveProfile(draft)
                // The profile is reloaded from the repository rather than taken from the draft; if
                // that reload throws, the generic catch clears the saving flag.
                _uiState.value = _uiState.value.copy(
                    profileSaving = false,
                    profileMessage = "Профиль сохранён",
                    profile = repository.loadProfile(),
                )
                refreshNow()
            } catch (_: SessionExpiredException) {
                // Session expiry replaces the whole state, discarding any in-progress flags.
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
        _uiState.value = _uiState.value.copy(dishesLoading = true, dishesError = null)
        viewModelScope.launch {
            try {
                val dishes = repository.loadDishes()
                // Dishes and ingredients must both load before the state changes, so a failure in
                // either keeps the previous lists and sets only the error.
                val (types, ingredients) = repository.loadIngredients()
                _uiState.value = _uiState.value.copy(
                    dishesLoading = false,
                    dishes = dishes,
                    knownDishTypes = types,
                    knownIngredients = ingredients,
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

}
