/*
 * Draws the whole app from one state flow. DiaOneApp collects the view model's state, applies the
 * chosen theme, and then picks the lock, registration, sign-in or one section screen. Screens
 * never change state themselves: each one gets small callback objects bound to the view model, and
 * the changed state comes back through the same flow. The helpers here give the other ui files
 * palette colours read at call time, number formats, insulin names and colours, and a fixed-width
 * table row for the ingredient and dish lists.
 */
package ru.melraren.diaone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.melraren.diaone.data.DiabetesStatsPeriod
import ru.melraren.diaone.data.DishSummary
import ru.melraren.diaone.data.IngredientItem
import ru.melraren.diaone.ui.DiaOneAppLabels as L

// Colours named by the other ui files; all follow the palette DiaOneTheme picked last.
internal val Cyan get() = activeDiaOnePalette.cyan
/**
 * Getters, not stored values, so every read takes the current palette and a theme switch is seen
 * on the next recomposition.
 */
internal val Yellow get() = activeDiaOnePalette.yellow
internal val ErrorRed get() = activeDiaOnePalette.error
/**
 * Both cyan and Cyan would compile to getCyan on the JVM; JvmName gives this getter another name
 * so the two can exist side by side.
 */
@get:JvmName("paletteCyan") internal val cyan get() = activeDiaOnePalette.cyan
@get:JvmName("paletteYellow") internal val yellow get() = activeDiaOnePalette.yellow
internal val panel get() = activeDiaOnePalette.panel
internal val textPrimary get() = activeDiaOnePalette.textPrimary
private val muted get() = activeDiaOnePalette.textMuted

/**
 * Uses the default locale, so 5.46 shows as "5.5", or as "5,5" where the locale uses a decimal
 * comma.
 */
internal fun oneDecimal(value: Double) = "%.1f".format(value)
/**
 * Two decimals in the same locale; 0.456 becomes "0.46".
 */
internal fun twoDecimals(value: Double) = "%.2f".format(value)

// Insulin type 1 is the fast (bolus) insulin the editor starts with; the chart draws it red and the long one green.
internal fun insulinTypeName(type: Int) = if (type == 1) "Быстрый инсулин" else "Продлённый инсулин"
/**
 * Every type other than 1 counts as the long insulin, in both name and colour.
 */
internal fun insulinColor(type: Int) = if (type == 1) ErrorRed else Color(0xFF3DDC84)

@Composable
internal fun ShellText(text: String) = Text(text, fontSize = 12.sp)

@Composable
fun DiaOneApp(viewModel: DiaOneViewModel) {
    // collectAsState recomposes this tree each time the view model publishes new state.
    val state by viewModel.uiState.collectAsState()
    DiaOneTheme(state.themeMode) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The branches are checked in order, so the biometric lock covers everything, even
            // sign-in.
            when {
                // The lock screen gets only unlock and logout, so a locked device can either
                // unlock or end the session.
                state.deviceLocked -> BiometricLockScreen(UnlockDeviceReference(viewModel), Logout(viewModel))
                // Registration shows only while signed out; once authenticated it is skipped even
                // if still flagged visible.
                !state.authenticated && state.registrationVisible ->
                    RegistrationScreen(state, RegisterReference(viewModel), HideRegistrationReference(viewModel))
                !state.authenticated -> SignInScreen(state, LoginReference(viewModel), ShowRegistrationReference(viewModel))
                else -> when (state.screen) {
                    AppScreen.DIARY ->
                        if (state.diaryEditor != null || state.insulinEditor != null) RecordEditor(state, viewModel) else DiaryScreen(state, viewModel)
                    AppScreen.PROFILE -> ProfileScreen(state, ShowDiaryFromProfile(viewModel), LoadProfile(viewModel), SaveProfile(viewModel))
                    AppScreen.SETTINGS -> SettingsScreen(
                        state, ShowDiaryFromSettings(viewModel), SetThemeMode(viewModel), SetNotificationsEnabled(viewModel),
                        SetNotifyLow(viewModel), SetNotifyHigh(viewModel), SetNotificationThresholds(viewModel),
                        SendTestNotification(viewModel), SetBiometricEnabled(viewModel), SetBiometricTimeout(viewModel),
                        CheckForUpdates(viewModel), ClearLocalCache(viewModel),
                    )
                    AppScreen.INGREDIENTS -> IngredientsScreen(
                        state, ShowDiaryFromIngredients(viewModel), LoadIngredientsReference(viewModel), OpenIngredientEditorReference(viewModel),
                        SaveIngredientReference(viewModel), CloseIngredientEditorReference(viewModel), DeleteIngredientReference(viewModel),
                    )
                    AppScreen.DISHES -> DishesScreen(
                        state, ShowDiaryFromDishes(viewModel), LoadDishesReference(viewModel), OpenDishEditorReference(viewModel),
                        SaveDishReference(viewModel), CloseDishEditorReference(viewModel), DeleteDishReference(viewModel),
                    )
                    AppScreen.INSTRUCTION -> InstructionScreen(ShowDiaryFromInstruction(viewModel))
                    AppScreen.ABOUT -> AboutScreen(ShowDiaryFromAbout(viewModel))
                    AppScreen.SUPPORT -> SupportScreen(
                        state, ShowDiaryFromSupport(viewModel), LoadSupportTicketsReference(viewModel), SendSupportTicketReference(viewModel),
                    )
                }
            }
        }
    }
}

@Composable
private fun AuthColumn(title: String, error: String?, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("DIA-1", color = cyan, fontSize = 34.sp, fontWeight = FontWeight.Black)
        Text(title, color = muted, fontSize = 14.sp)
        content()
        // The error line is drawn only when error is not null, and its test tag lets tests find
        // it.
        error?.let { Text(it, Modifier.testTag("auth_error"), color = activeDiaOnePalette.error, fontSize = 12.sp) }
    }
}

@Composable
private fun AuthField(value: String, onChange: (String) -> Unit, label: @Composable () -> Unit, tag: String, secret: Boolean = false) =
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth().testTag(tag), label = label, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text),
    )

@Composable
private fun SubmitButton(text: String, busy: Boolean, tag: String, onClick: () -> Unit) =
    Button(onClick, Modifier.fillMaxWidth().testTag(tag), enabled = !busy) {
        // While busy the button is disabled and shows a spinner instead of its text, so a second
        // tap cannot submit again.
        if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text(text, fontWeight = FontWeight.Bold)
    }

@Composable
private fun SignInScreen(state: DiaOneUiState, onLogin: (String, String) -> Unit, onShowRegistration: () -> Unit) {
    // Keyed on the remembered name, so the field resets to the new value whenever that name
    // changes.
    var username by remember(state.rememberedUsername) { mutableStateOf(state.rememberedUsername) }
    // The password has no key and is kept across recompositions until the screen leaves
    // composition.
    var password by remember { mutableStateOf("") }
    AuthColumn("Вход в дневник", state.error) {
        AuthField(username, { username = it }, L.loginUsernameLabel, "login_username")
        AuthField(password, { password = it }, L.loginPasswordLabel, "login_password", secret = true)
        SubmitButton("Войти", state.loginInProgress, "login_submit") { onLogin(username, password) }
        TextButton(onShowRegistration, Modifier.testTag("show_registration"), content = L.showRegistrationButton)
    }
}

@Composable
private fun RegistrationScreen(state: DiaOneUiState, onRegister: (String, String, String) -> Unit, onBack: () -> Unit) {
    // The system back gesture leaves registration the same way the text button does.
    BackHandler(onBack = onBack)
    // These fields live only while the registration screen is shown; leaving it clears them.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    AuthColumn("Регистрация", state.registrationError) {
        AuthField(username, { username = it }, L.registerUsernameLabel, "register_username")
        AuthField(password, { password = it }, L.registerPasswordLabel, "register_password", secret = true)
        AuthField(confirm, { confirm = it }, L.registerConfirmLabel, "register_confirm", secret = true)
        SubmitButton("Создать аккаунт", state.registrationInProgress, "register_submit") { onRegister(username, password, confirm) }
        TextButton(onBack, Modifier.testTag("hide_registration"), content = L.hideRegistrationButton)
    }
}

@Composable
private fun DiaryScreen(state: DiaOneUiState, viewModel: DiaOneViewModel) {
    var menuOpen by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 42.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("DIA-1", color = cyan, fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text(state.username, color = muted, fontSize = 11.sp)
            }
            Box {
                OutlinedButton({ menuOpen = true }, Modifier.testTag("sections_menu"), content = L.sectionsMenuButton)
                DropdownMenu(menuOpen, { menuOpen = false }) {
                    listOf(
                        L.profileMenuItem to ShowProfileReference(viewModel), L.settingsMenuItem to ShowSettingsReference(viewModel),
                        L.ingredientsTitle to ShowIngredientsReference(viewModel), L.dishesTitle to ShowDishesReference(viewModel),
                        L.instructionMenuItem to ShowInstructionReference(viewModel), L.aboutMenuItem to ShowAboutReference(viewModel),
                        L.supportMenuItem to ShowSupportReference(viewModel),
                    ).forEach { (label, open) -> DropdownMenuItem(label, { menuOpen = false; open() }) }
                }
            }
            OutlinedButton(LogoutReference(viewModel), Modifier.testTag("logout"), content = L.logoutButton)
        }
        // Dashboard, panels and records stack in this order inside the one scrolling column.
        DiaryDashboard(state, viewModel)
        DiaryPanels(state, viewModel)
        DiaryRecords(state, viewModel)
    }
}

/**
 * Each cell has a fixed width in dp, so header and body rows with the same widths line up. actions
 * follow the last cell.
 */
@Composable
private fun TableLine(cells: List<Pair<String, Int>>, header: Boolean, actions: (@Composable RowScope.() -> Unit)? = null) =
    Row(
        Modifier.background(if (header) activeDiaOnePalette.tableHeader else panel).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        cells.forEach { (text, width) ->
            Text(
                text, Modifier.width(width.dp), color = if (header) cyan else textPrimary,
                fontSize = if (header) 10.sp else 12.sp, fontWeight = if (header) FontWeight.Bold else null,
            )
        }
        // Runs the optional buttons in this Row's scope, so they can use RowScope modifiers.
        actions?.invoke(this)
    }

@Composable
internal fun IngredientHeader() = TableLine(
    listOf("Наименование" to 220, "Б" to 60, "Ж" to 60, "У" to 60, "ГИ" to 50, "Ед. изм." to 90, "ХЕ" to 60), header = true,
)

/**
 * xe gets two decimals and gi is shown as given, while the nutrient columns get one decimal.
 */
@Composable
internal fun IngredientRow(item: IngredientItem, onEdit: () -> Unit, onDelete: () -> Unit) = TableLine(
    listOf(
        item.name to 220, oneDecimal(item.proteins) to 60, oneDecimal(item.fats) to 60, oneDecimal(item.carbohydrates) to 60,
        item.gi.toString() to 50, item.measureUnitName to 90, twoDecimals(item.xe) to 60,
    ),
    header = false,
) {
    TextButton(onEdit, content = L.ingredientEditButton)
    TextButton(onDelete, content = L.ingredientDeleteButton)
}

@Composable
internal fun DishHeader() = TableLine(
    listOf("Блюдо" to 230, "ккал" to 70, "Б" to 60, "Ж" to 60, "У" to 60, "ХЕ" to 60, "г на ХЕ" to 70), header = true,
)

@Composable
internal fun DishRow(dish: DishSummary, onEdit: () -> Unit, onDelete: () -> Unit) = TableLine(
    listOf(
        dish.name to 230, oneDecimal(dish.calories) to 70, oneDecimal(dish.proteins) to 60, oneDecimal(dish.fats) to 60,
        oneDecimal(dish.carbohydrates) to 60, twoDecimals(dish.xe) to 60, (dish.gramsPerXe?.let(::oneDecimal) ?: "—") to 70,
    ),
    header = false,
) {
    TextButton(onEdit, content = L.dishEditButton)
    TextButton(onDelete, content = L.dishDeleteButton)
}

/** One period of the statistics panel; only the card whose period is recalculating shows progress. */
@Composable
internal fun DiabetesStatsCard(period: DiabetesStatsPeriod, isRefreshing: Boolean, canRefresh: Boolean, onRefresh: () -> Unit) {
    Column(
        Modifier.width(280.dp).background(panel, RoundedCornerShape(14.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${period.days} дней", Modifier.weight(1f), color = cyan, fontWeight = FontWeight.Bold)
            // canRefresh alone decides whether the button is enabled; isRefreshing only switches
            // its face to a spinner.
            TextButton(onRefresh, enabled = canRefresh) {
                if (isRefreshing) CircularProgressIndicator(Modifier.size(18.dp), color = cyan, strokeWidth = 2.dp) else Text("↻", fontSize = 16.sp)
            }
        }
        val stats = period.stats
        // A period not yet calculated shows a placeholder in place of the figures and the
        // calculation time.
        if (stats == null) {
            Text("Данных пока нет", color = muted, fontSize = 11.sp)
        } else {
            Text(
                "В диапазоне ${oneDecimal(stats.timeInRange)}% · ниже ${oneDecimal(stats.timeBelowRange)}% · выше ${oneDecimal(stats.timeAboveRange)}%",
                color = textPrimary, fontSize = 11.sp,
            )
            StatsHalf("Утро", stats.morningUk, stats.morningKchi, stats.morningSuggestedUk, stats.morningAnalysis, stats.morningPauseAdvice)
            StatsHalf("Вечер", stats.eveningUk, stats.eveningKchi, stats.eveningSuggestedUk, stats.eveningAnalysis, stats.eveningPauseAdvice)
            Text("Рассчитано: ${stats.calculatedAt}", color = muted, fontSize = 9.sp)
        }
    }
}

@Composable
private fun StatsHalf(name: String, uk: Double?, kchi: Double?, suggested: Double?, analysis: String, pause: String) {
    // null shows a dash, and any number shows two decimals; 1.5 becomes "1.50".
    fun show(value: Double?) = value?.let(::twoDecimals) ?: "—"
    Text("$name: УК ${show(uk)} · КЧИ ${show(kchi)} · рекомендуемый УК ${show(suggested)}", color = yellow, fontSize = 11.sp)
    // Blank analysis or advice texts are skipped, so they add no empty lines.
    listOf(analysis, pause).filter { it.isNotBlank() }.forEach { Text(it, color = muted, fontSize = 10.sp) }
}
