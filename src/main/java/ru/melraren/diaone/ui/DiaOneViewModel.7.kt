package ru.melraren.diaone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.melraren.diaone.data.CustomDateRange
import ru.melraren.diaone.data.DashboardPeriod
import ru.melraren.diaone.data.DiaOneRepository
import ru.melraren.diaone.data.IngredientDraft
import ru.melraren.diaone.data.IngredientItem
import ru.melraren.diaone.data.SessionExpiredException

class DiaOneViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DiaOneRepository(application)
    /**
     * Dashboard and journal start in the loading state only for an authorized user.
     */
    private val _uiState = MutableStateFlow(
        DiaOneUiState(
            userId = repository.currentUserId(),
            email = repository.currentEmail(),
            isGuest = repository.isGuest(),
            dashboardLoading = repository.isAuthorized(),
            journalLoading = repository.isAuthorized(),
        ),
    )

    fun loadIngredients() {
        if (_uiState.value.ingredientsLoading) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(ingredientsLoading = true, ingredientError = null)
            try {
                val (ingredients, units) = repository.loadIngredients()
                _uiState.value = _uiState.value.copy(ingredientsLoading = false, ingredients = ingredients, measureUnits = units)
            } catch (_: SessionExpiredException) {
                // An expired session replaces the whole state with the signed-out one, so loaded
                // ingredients and drafts are dropped too.
                _uiState.value = signedOutState("Сессия завершена. Войдите снова.")
            } catch (_: Exception) {
                _uiState.value = _uiState.value.copy(ingredientsLoading = false, ingredientError = "Не удалось загрузить ингредиенты")
            }
        }
    }

    fun openIngredientEditor(item: IngredientItem? = null) {
        // Editing keeps the item's unit; a new draft takes the first loaded unit, or 0 if no units
        // are loaded yet.
        val measureUnitId = item?.measureUnitId ?: _uiState.value.measureUnits.firstOrNull()?.id ?: 0L
        _uiState.value = _uiState.value.copy(
            ingredientDraft = IngredientDraft(
                item?.id,
                item?.name.orEmpty(),
                item?.proteins ?: 0.0,
                item?.fats ?: 0.0,
                item?.carbohydrates ?: 0.0,
                item?.gi ?: 50,
                measureUnitId,
            ),
            ingredientError = null,
        )
    }

    fun closeIngredientEditor() {
        _uiState.value = _uiState.value.copy(ingredientDraft = null)
    }

    fun saveIngredient(draft: IngredientDraft) {
        // Save and delete share the ingredientBusy flag, so either one blocks the other until it
        // finishes.
        if (_uiState.value.ingredientBusy) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(ingredientBusy = true, ingredientError = null)
            try {
                repository.saveIngredient(draft)
                val (ingredients, units) = repository.loadIngredients()
                // Cached dishes are set to null after any ingredient change, so they are fetched
                // again rather than kept.
                _uiState.value = _uiState.value.copy(
                    dishes = null,
                    ingredientBusy = false,
                    ingredientDraft = null,
                    ingredients = ingredients,
                    measureUnits = units,
                )
            } catch (_: Exception) {
                _uiState.value = _uiState.value.copy(ingredientBusy = false, ingredientError = "Не удалось сохранить ингредиент")
            }
        }
    }

    fun deleteIngredient(id: Long) {
        if (_uiState.value.ingredientBusy) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(ingredientBusy = true, ingredientError = null)
            try {
                repository.deleteIngredient(id)
                val (ingredients, units) = repository.loadIngredients()
                _uiState.value = _uiState.value.copy(
                    dishes = null,
                    ingredientBusy = false,
                    ingredients = ingredients,
                    measureUnits = units,
                )
            } catch (_: Exception) {
                _uiState.value = _uiState.value.copy(ingredientBusy = false, ingredientError = "Не удалось удалить ингредиент: возможно, он используется в блюде или дневнике")
            }
        }
    }

    fun selectPeriod(period: DashboardPeriod) {
        // Same period with no custom range is a no-op; if a custom range is active, picking the
        // current period still clears the range and refreshes.
        if (_uiState.value.period == period && _uiState.value.customDateRange == null) return
        _uiState.value = _uiState.value.copy(period = period, customDateRange = null)
        refresh()
    }

    fun selectDateRange(range: CustomDateRange) {
        // Old percentile data is cleared so it is not shown for the new range before refresh
        // completes.
        _uiState.value = _uiState.value.copy(customDateRange = range, percentileData = null)
        refresh()
    }

    fun selectPercentileDays(days: Int) {
        // Only 7, 14 or 21 days are accepted; any other value throws IllegalArgumentException.
        require(days in listOf(7, 14, 21))
        // Selecting the already chosen number of days switches the percentile view off
        val percentileDays = _uiState.value.percentileDays
        _uiState.value = _uiState.value.copy(
            percentileData = null,
            percentileDays = if (percentileDays == days) null else days,
        )
        refresh()
    }

}
