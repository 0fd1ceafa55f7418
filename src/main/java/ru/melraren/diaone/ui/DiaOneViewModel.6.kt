package ru.melraren.diaone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.melraren.diaone.data.DiaOneRepository
import ru.melraren.diaone.data.DishDraft

class DiaOneViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DiaOneRepository(application)
    private val _uiState = MutableStateFlow(DiaOneUiState())

    fun openDishEditor(id: Long?) {
        if (id == null) {
            // A new dish starts from an empty draft.
            _uiState.value = _uiState.value.copy(
                dishEditor = DishDraft(),
                dishError = null,
            )
            return
        }

        // Unlike save and delete, loading does not check dishBusy first.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(dishBusy = true, dishError = null)
            try {
                // Each copy reads the latest state, so fields changed elsewhere during the load
                // are kept.
                _uiState.value = _uiState.value.copy(
                    dishEditor = repository.loadDishDetail(id),
                    dishBusy = false,
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(dishBusy = false, dishError = "Не удалось открыть блюдо")
            }
        }
    }

    fun closeDishEditor() {
        // dishError and dishBusy are left as they are.
        _uiState.value = _uiState.value.copy(dishEditor = null)
    }

    fun saveDish(draft: DishDraft) {
        // Ignore while another dish operation is running.
        if (_uiState.value.dishBusy) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(dishBusy = true, dishError = null)
            try {
                repository.saveDish(draft)
                // The editor closes only after both the save and the list reload succeed. If
                // either throws, the catch below keeps the draft open.
                _uiState.value = _uiState.value.copy(
                    dishesMessage = null,
                    dishes = repository.loadDishes(),
                    dishEditor = null,
                    dishBusy = false,
                )
            } catch (e: Exception) {
                // The draft stays in the editor, so the user can retry without re-entering it.
                _uiState.value = _uiState.value.copy(dishBusy = false, dishError = "Не удалось сохранить блюдо")
            }
        }
    }

    fun deleteDish(id: Long) {
        // Ignore while another dish operation is running.
        if (_uiState.value.dishBusy) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(dishBusy = true, dishError = null)
            try {
                repository.deleteDish(id)
                _uiState.value = _uiState.value.copy(
                    dishesMessage = null,
                    dishes = repository.loadDishes(),
                    dishBusy = false,
                )
            } catch (e: Exception) {
                // Any failure from deleteDish or the reload ends here with this message.
                _uiState.value = _uiState.value.copy(dishBusy = false, dishError = "Не удалось удалить блюдо: возможно, оно используется в дневнике")
            }
        }
    }

}
