/*
 * Builds the support screen as one scrolling list with three parts: an intro card with outside
 * links, a form for a new request, and the user's earlier requests. The composable keeps only form
 * input locally: the category, whether its menu is open, the subject and the body. Sending
 * progress, loading, result text, errors and the ticket list all come from DiaOneUiState. Actions
 * go out through onBack, onRefresh and onSend. After onSend the form is cleared at once, and
 * progress and outcome are then shown only through the state fields.
 */
package ru.melraren.diaone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One corner shape is shared by the intro, form and ticket cards so that each background and its
 * border outline line up.
 */
private val SupportShape = RoundedCornerShape(18.dp)

@Composable
fun SupportScreen(
    state: DiaOneUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSend: (String, String, String) -> Unit,
) {
    // The system back gesture calls the same onBack as the "Назад" button, so both exits behave
    // alike.
    BackHandler(onBack = onBack)
    val uriHandler = LocalUriHandler.current
    var category by remember { mutableStateOf("question") }
    var categoryExpanded by remember { mutableStateOf(false) }
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    // Each pair is a key, which is passed to onSend, and a label, which is shown to the user. List
    // order is the order in the dropdown menu.
    val categories = listOf(
        "question" to "Вопрос",
        "bug" to "Ошибка",
        "access" to "Доступ к функциям",
        "other" to "Другое",
    )

    // The first three items are fixed. After them come an optional loading or empty-state item,
    // then one card per ticket.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 42.dp, end = 16.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(activeDiaOnePalette.panel, SupportShape)
                    .border(1.dp, activeDiaOnePalette.cyan.copy(.35f), SupportShape)
                    .padding(18.dp),
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("Обратная связь", fontSize = 25.sp, fontWeight = FontWeight.Black)
                    OutlinedButton(onClick = onBack) { ShellText("Назад") }
                }
                Text("Ответ администратора появится на этом экране и будет доступен в той же учётной записи в веб-версии.", color = activeDiaOnePalette.textMuted)
                Text("Для персональных прогнозов и анализа еды после накопления 30 дней CGM выберите «Доступ к функциям».", color = activeDiaOnePalette.textMuted, fontSize = 13.sp)
                OutlinedButton(onClick = { uriHandler.openUri("https://diaone.example") }) { ShellText("Открыть веб-версию") }
                TextButton(onClick = { uriHandler.openUri("mailto:support@diaone.example?subject=DIA-1%20feedback") }) { ShellText("Написать по email") }
            }
        }
        item {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(activeDiaOnePalette.panel, SupportShape)
                    .border(1.dp, activeDiaOnePalette.cyan.copy(.22f), SupportShape)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Новое обращение", fontWeight = FontWeight.Bold)
                Box {
                    OutlinedButton(onClick = { categoryExpanded = true }, modifier = Modifier.fillMaxWidth()) {
                        // first() throws NoSuchElementException if no key matches. This holds only
                        // because category is set nowhere except from this list.
                        Text(categories.first { it.first == category }.second)
                    }
                    DropdownMenu(expanded = categoryExpanded, onDismissRequest = { categoryExpanded = false }) {
                        categories.forEach { (value, label) ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = {
                                    category = value
                                    categoryExpanded = false
                                },
                            )
                        }
                    }
                }
                OutlinedTextField(subject, { subject = it }, Modifier.fillMaxWidth(), label = { ShellText("Тема") }, singleLine = true)
                OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), label = { ShellText("Сообщение") }, minLines = 4)
                // onSend receives the category key, then the subject, then the body. The subject
                // and body are reset right after the call, before any result arrives.
                Button(
                    onClick = {
                        onSend(category, subject, body)
                        subject = ""
                        body = ""
                    },
                    enabled = subject.isNotBlank() && body.isNotBlank() && !state.supportSending,
                ) {
                    // While a send is running, a small spinner takes the place of the "Отправить"
                    // label.
                    if (state.supportSending) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("Отправить")
                }
                // The success message and the error are checked separately, so both appear if
                // state holds both.
                state.supportMessage?.let { Text(it, color = activeDiaOnePalette.cyan) }
                state.supportError?.let { Text(it, color = activeDiaOnePalette.error) }
            }
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("Мои обращения", fontSize = 19.sp, fontWeight = FontWeight.Bold)
                OutlinedButton(onClick = onRefresh) { ShellText("Обновить") }
            }
        }
        if (state.supportLoading) {
            item { CircularProgressIndicator(Modifier.width(32.dp), strokeWidth = 2.dp) }
        }
        // The empty-state text is shown only when not loading, so a first load shows the spinner
        // instead of "no requests".
        if (!state.supportLoading && state.supportTickets.isEmpty()) {
            item { Text("Пока нет обращений.", color = activeDiaOnePalette.textMuted) }
        }
        // Keying by id keeps each card tied to its ticket when the list changes. Ids must be
        // unique, because LazyColumn throws on duplicate keys.
        items(state.supportTickets, key = { it.id }) { ticket ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(activeDiaOnePalette.panel, SupportShape)
                    .border(1.dp, activeDiaOnePalette.cyan.copy(.18f), SupportShape)
                    .padding(15.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // weight(1f) lets the subject take all the width left over, so the status
                    // label stays at the right edge even with a long subject.
                    Text(ticket.subject, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text(ticket.statusDisplay, color = activeDiaOnePalette.cyan, fontSize = 11.sp)
                }
                Text(ticket.body, color = activeDiaOnePalette.textMuted, fontSize = 13.sp)
                // The reply block appears only when adminReply has a non-whitespace character, so
                // an empty or all-space reply shows nothing.
                if (ticket.adminReply.isNotBlank()) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(activeDiaOnePalette.cyan.copy(.07f), RoundedCornerShape(12.dp))
                            .padding(12.dp),
                    ) {
                        Text("Ответ администратора", color = activeDiaOnePalette.cyan, fontWeight = FontWeight.Bold)
                        Text(ticket.adminReply)
                    }
                }
            }
        }
    }
}
