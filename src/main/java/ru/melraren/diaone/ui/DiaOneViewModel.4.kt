package ru.melraren.diaone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.melraren.diaone.data.DiaOneRepository
import ru.melraren.diaone.data.SessionExpiredException

// This file shows part 4 of 14 of the DiaOneViewModel class. This part holds the
// support ticket sending and the profile showing and loading. Members used here
// but declared in other parts:
//   private fun signedOutState(error: String): DiaOneUiState
//   fun loadSupportTickets()
class DiaOneViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val repository = DiaOneRepository(application)

    private val _uiState = MutableStateFlow(DiaOneUiState())

    fun sendSupportTicket(category: String, subject: String, body: String) {
        // Blank subject or body, or a send already in progress, makes this a no-op.
        if (subject.isBlank() || body.isBlank() || _uiState.value.supportSending) return
        viewModelScope.launch {
            // Earlier error and notice are cleared so only this send's outcome shows.
            _uiState.value = _uiState.value.copy(supportSending = true, supportError = null, supportNotice = null)
            try {
                repository.createSupportTicket(category, subject.trim(), body.trim())
                _uiState.value = _uiState.value.copy(
                    supportSending = false,
                    supportNotice = "Сообщение отправлено",
                )
                // The list is reloaded after the notice is set so the new ticket appears.
                loadSupportTickets()
            } catch (error: SessionExpiredException) {
                // Session expiry replaces the whole state through signedOutState instead of
                // copying it. This catch must stay ahead of the general Exception catch.
                _uiState.value = signedOutState("Сессия завершена. Войдите снова.")
            } catch (error: Exception) {
                _uiState.value = _uiState.value.copy(
                    supportSending = false,
                    supportError = error.message ?: "Не удалось отправить сообщение",
                )
            }
        }
    }

    fun showProfile() {
        // The screen switches even when a load is already running, because loadProfile then
        // returns early.
        _uiState.value = _uiState.value.copy(screen = AppScreen.PROFILE, profileError = null, profileNotice = null)
        loadProfile()
    }

    fun loadProfile() {
        if (_uiState.value.profileLoading) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(profileLoading = true, profileError = null)
            try {
                val settings = repository.loadProfile()
                _uiState.value = _uiState.value.copy(profileSettings = settings, profileLoading = false)
            } catch (error: SessionExpiredException) {
                _uiState.value = signedOutState("Сессия завершена. Войдите снова.")
            } catch (error: Exception) {
                // An exception without a message falls back to the fixed text.
                _uiState.value = _uiState.value.copy(
                    profileLoading = false,
                    profileError = error.message ?: "Не удалось загрузить профиль",
                )
            }
        }
    }

}
