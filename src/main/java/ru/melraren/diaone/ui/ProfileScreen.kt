/*
 * Draws the profile form where a user picks a sugar source (Medtrum or Libre), edits that source's
 * login and password, the Libre region and a time zone, then passes the edits to onSave as a
 * UserProfileDraft. While state.profile is null, only a loading and error view with one button is
 * shown. Once a profile exists, the form's values are local Compose state seeded from it, and
 * passwords always start empty because only a "password set" flag is known. SourceButton,
 * PasswordField and ClearPasswordSwitch are small helpers that render the toggle buttons, masked
 * entry and clear switch.
 */
package ru.melraren.diaone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.melraren.diaone.data.UserProfileDraft

/**
 * These are getters, so activeDiaOnePalette is read on each access rather than captured once when
 * the file loads.
 */
private val ProfileSpace get() = activeDiaOnePalette.space
private val ProfilePanel get() = activeDiaOnePalette.panel
private val ProfileCyan get() = activeDiaOnePalette.cyan
private val ProfileMuted get() = activeDiaOnePalette.textMuted
private val ProfileError get() = activeDiaOnePalette.error

@Composable
fun ProfileScreen(
    state: DiaOneUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSave: (UserProfileDraft) -> Unit,
) {
    // Registered before the null check, so system back goes to onBack in both the loading view and
    // the form.
    BackHandler(onBack = onBack)
    val profile = state.profile
    if (profile == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ProfileSpace),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (state.profileLoading) {
                    CircularProgressIndicator(color = ProfileCyan)
                }
                // An error and the spinner can appear together if profileError is set while
                // profileLoading is true.
                state.profileError?.let { Text(it, color = ProfileError) }
                Spacer(Modifier.height(10.dp))
                // While loading, the single button acts as back; once loading stops with no
                // profile, it retries through onRefresh. The label at the next line follows the
                // same condition.
                OutlinedButton(onClick = if (state.profileLoading) onBack else onRefresh) {
                    Text(if (state.profileLoading) "Назад" else "Повторить")
                }
            }
        }
        // The early return means none of the remember calls below run until a profile arrives.
        return
    }

    // Keying on profile recomputes these values whenever state.profile becomes an unequal
    // instance, for example after a refresh or save, which discards any unsaved edits.
    var cgmSource by remember(profile) { mutableStateOf(profile.cgmSource) }
    var medtrumLogin by remember(profile) { mutableStateOf(profile.medtrumLogin) }
    // The new-password field starts empty on every profile change, and the clear flag starts
    // false.
    var medtrumPassword by remember(profile) { mutableStateOf("") }
    var medtrumClearChecked by remember(profile) { mutableStateOf(false) }
    var libreLogin by remember(profile) { mutableStateOf(profile.libreLogin) }
    var librePassword by remember(profile) { mutableStateOf("") }
    var libreClearChecked by remember(profile) { mutableStateOf(false) }
    var libreRegion by remember(profile) { mutableStateOf(profile.libreRegion) }
    var timeZone by remember(profile) { mutableStateOf(profile.timezone) }
    // Not keyed on profile, so whether the menu is open survives a profile change.
    var timezoneMenuOpen by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ProfileSpace)
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 42.dp, end = 16.dp, bottom = 30.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text("Профиль", fontSize = 28.sp, fontWeight = FontWeight.Black)
                Text(profile.username, color = ProfileMuted, fontSize = 12.sp)
            }
            OutlinedButton(onClick = onBack) { Text("Назад") }
        }

        Spacer(Modifier.height(16.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(ProfilePanel, RoundedCornerShape(18.dp))
                .border(1.dp, Color(0x3326D7FF), RoundedCornerShape(18.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Источник сахара", color = ProfileCyan, fontWeight = FontWeight.Bold)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // cgmSource is a plain string. Any value other than "medtrum" shows the Libre
                // branch below, even one that is not "libre", and then neither button looks
                // selected.
                SourceButton("Medtrum", cgmSource == "medtrum") { cgmSource = "medtrum" }
                SourceButton("Libre", cgmSource == "libre") { cgmSource = "libre" }
            }

            if (cgmSource == "medtrum") {
                OutlinedTextField(
                    value = medtrumLogin,
                    onValueChange = { medtrumLogin = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Логин Medtrum") },
                )
                // Typing a new password resets the clear flag, so a new password and a clear
                // request are never both active.
                PasswordField(
                    value = medtrumPassword,
                    onValueChange = {
                        medtrumPassword = it
                        medtrumClearChecked = false
                    },
                    configured = profile.medtrumPasswordSet,
                    label = "Новый пароль Medtrum",
                )
                // Turning the switch on empties the typed password. Turning it off leaves the
                // password empty, so the user must type again.
                ClearPasswordSwitch(
                    visible = profile.medtrumPasswordSet,
                    checked = medtrumClearChecked,
                    onCheckedChange = {
                        medtrumClearChecked = it
                        if (it) medtrumPassword = ""
                    },
                )
            } else {
                OutlinedTextField(
                    value = libreLogin,
                    onValueChange = { libreLogin = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Логин Libre") },
                )
                PasswordField(
                    value = librePassword,
                    onValueChange = {
                        librePassword = it
                        libreClearChecked = false
                    },
                    configured = profile.librePasswordSet,
                    label = "Новый пароль Libre",
                )
                ClearPasswordSwitch(
                    visible = profile.librePasswordSet,
                    checked = libreClearChecked,
                    onCheckedChange = {
                        libreClearChecked = it
                        if (it) librePassword = ""
                    },
                )
                // The Medtrum and Libre fields keep their values while hidden, and both sets are
                // sent on save whichever source is selected.
                Text("Регион Libre", color = ProfileMuted, fontSize = 12.sp)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // If profile.libreRegion is not one of these three strings, no region button
                    // looks selected until one is tapped.
                    listOf("EU", "US", "AP").forEach { region ->
                        SourceButton(region, libreRegion == region) { libreRegion = region }
                    }
                }
            }

            Text("Часовой пояс", color = ProfileCyan, fontWeight = FontWeight.Bold)
            // The Box gives the DropdownMenu the button as its anchor, so the menu opens at the
            // button's top-start.
            Box(contentAlignment = Alignment.TopStart) {
                // Shows the label of the entry whose value matches timeZone, or the raw timeZone
                // string if no entry in profile.timezones matches.
                val selectedLabel = profile.timezones.firstOrNull { it.value == timeZone }?.label ?: timeZone
                OutlinedButton(onClick = { timezoneMenuOpen = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(selectedLabel)
                }
                // With an empty profile.timezones list, the menu opens with no items and timeZone
                // keeps its profile value.
                DropdownMenu(expanded = timezoneMenuOpen, onDismissRequest = { timezoneMenuOpen = false }) {
                    profile.timezones.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item.label) },
                            onClick = {
                                timeZone = item.value
                                timezoneMenuOpen = false
                            },
                        )
                    }
                }
            }

            Text(
                "Сохранённые пароли не показываются приложению. Пустое поле оставит текущий пароль без изменений.",
                color = ProfileMuted,
                fontSize = 11.sp,
            )

            // The error and the success message are independent, so both can show at once.
            state.profileError?.let { Text(it, color = ProfileError, fontSize = 12.sp) }
            state.profileMessage?.let { Text(it, color = Color(0xFF4BE38A), fontSize = 12.sp) }

            // Logins are trimmed but passwords are sent exactly as typed, spaces included. The two
            // clear flags are passed by position between named arguments, so they depend on where
            // those parameters sit in UserProfileDraft's constructor.
            Button(
                onClick = {
                    onSave(
                        UserProfileDraft(
                            cgmSource = cgmSource,
                            medtrumLogin = medtrumLogin.trim(),
                            medtrumPassword = medtrumPassword,
                            medtrumClearChecked,
                            libreLogin = libreLogin.trim(),
                            librePassword = librePassword,
                            libreClearChecked,
                            libreRegion = libreRegion,
                            timezone = timeZone,
                        ),
                    )
                },
                enabled = !state.profileSaving,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = ProfileCyan),
            ) {
                // The button is disabled while profileSaving is true, so taps during a save are
                // ignored and the label becomes a spinner.
                if (state.profileSaving) {
                    CircularProgressIndicator(strokeWidth = 2.dp, color = Color.Black)
                } else {
                    Text("Сохранить", color = Color.Black, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Used for both the source choice and the region choice. A selected button is filled with the cyan
 * and has black text; an unselected one is transparent with cyan text.
 */
@Composable
private fun SourceButton(label: String, selected: Boolean, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected) ProfileCyan else Color.Transparent,
            contentColor = if (selected) Color.Black else ProfileCyan,
        ),
    ) {
        Text(label, fontWeight = FontWeight.Bold)
    }
}

/**
 * The saved password is never shown, so the placeholder, visible only while the field is empty,
 * says whether one is stored. PasswordVisualTransformation masks the characters as they are typed.
 */
@Composable
private fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    configured: Boolean,
    label: String,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(label) },
        placeholder = {
            Text(if (configured) "Сохранён — не меняется" else "Не задан")
        },
        visualTransformation = PasswordVisualTransformation(),
    )
}

/**
 * Draws nothing when no password is stored, so the clear flag, which starts false, can only be
 * turned on for a source that has a stored password.
 */
@Composable
private fun ClearPasswordSwitch(visible: Boolean, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    if (!visible) return
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Удалить сохранённый пароль", color = ProfileMuted, fontSize = 12.sp)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
