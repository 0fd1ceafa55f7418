/*
 * Renders the device-only settings screen and the biometric lock screen. Neither screen changes
 * settings itself: user input becomes calls on caller-supplied callbacks, and displayed values
 * come from DiaOneUiState. Local Compose state holds only the threshold text being edited, one
 * bottom message line, and a flag recording that a permission request came from the test button.
 * Notification toggling and the test button share one permission launcher, and that flag decides
 * what its result does. Enabling biometrics and unlocking both show a BiometricPrompt restricted
 * to strong biometrics, reporting success through callbacks and problems as on-screen text.
 */
package ru.melraren.diaone.ui

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.text.DateFormat
import java.util.Date
import ru.melraren.diaone.BuildConfig
import ru.melraren.diaone.data.ThemeMode
import ru.melraren.diaone.widget.DiaOneWidgetProvider

private val SettingsShape = RoundedCornerShape(18.dp)
/**
 * Each of these getters reads activeDiaOnePalette again on every access, so colors follow palette
 * changes instead of being fixed when the file loads.
 */
private val SettingsSpace: Color get() = activeDiaOnePalette.space
private val SettingsPanel: Color get() = activeDiaOnePalette.panel
private val SettingsCyan: Color get() = activeDiaOnePalette.cyan
private val SettingsMuted: Color get() = activeDiaOnePalette.textMuted
private val SettingsError: Color get() = activeDiaOnePalette.error

/**
 * The screen never stores a setting itself: a switch or button calls its callback, and the new
 * value only appears once the caller delivers a changed state. The system back gesture and the
 * header button both call onBack.
 */
@Composable
fun SettingsScreen(
    state: DiaOneUiState,
    onBack: () -> Unit,
    onTheme: (ThemeMode) -> Unit,
    onNotifications: (Boolean) -> Unit,
    onNotifyLow: (Boolean) -> Unit,
    onNotifyHigh: (Boolean) -> Unit,
    onNotificationThresholds: (Double, Double) -> Unit,
    onTestNotification: () -> Unit,
    onBiometric: (Boolean) -> Unit,
    onBiometricTimeout: (Int) -> Unit,
    onCheckUpdate: () -> Unit,
    onClearCache: () -> Unit,
) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // One shared message line for the whole screen, shown at the bottom. It collects threshold
    // validation, permission denials, biometric errors and the biometric success notice, and each
    // new message replaces the previous one.
    var localError by remember { mutableStateOf<String?>(null) }
    // Keyed on the stored threshold, so the field text resets to the stored value whenever that
    // value changes, for example after a save is accepted. Unsaved edits survive recomposition
    // while the stored value stays the same.
    var lowThresholdText by remember(state.deviceSettings.notificationLowThreshold) {
        mutableStateOf(state.deviceSettings.notificationLowThreshold.toString())
    }
    var highThresholdText by remember(state.deviceSettings.notificationHighThreshold) {
        mutableStateOf(state.deviceSettings.notificationHighThreshold.toString())
    }
    // Set only by the test button just before it launches the permission request. It tells the
    // shared launcher callback to send a test instead of toggling the setting.
    var testAfterPermission by remember { mutableStateOf(false) }
    // The permission result either finishes a pending test notification or toggles notifications.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (testAfterPermission) {
            if (granted) onTestNotification() else localError = "Android не разрешил уведомления"
            // Cleared whether or not permission was granted, so a later request from the
            // notifications switch is handled as a toggle.
            testAfterPermission = false
        } else {
            // The stored setting follows the grant result directly, so a denial stores false even
            // though the user turned the switch on.
            onNotifications(granted)
            if (!granted) localError = "Android не разрешил уведомления"
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(SettingsSpace)
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, top = 42.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text("Настройки", fontSize = 28.sp, fontWeight = FontWeight.Black)
                Text("Только для этого устройства", color = SettingsMuted, fontSize = 12.sp)
            }
            OutlinedButton(onClick = onBack) { SettingsScreenLabels.backToDiary(this) }
        }
        SettingsCard("Оформление") {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One button per ThemeMode entry, with the active mode's button disabled to mark
                // it as selected. The when below must name every entry, so a new ThemeMode needs a
                // label here.
                ThemeMode.entries.forEach { mode ->
                    OutlinedButton(
                        onClick = { onTheme(mode) },
                        enabled = state.themeMode != mode,
                    ) {
                        Text(
                            when (mode) {
                                ThemeMode.SYSTEM -> "Система"
                                ThemeMode.DARK -> "Тёмная"
                                ThemeMode.LIGHT -> "Светлая"
                            },
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
        SettingsCard("Звуковые тревоги") {
            val enabled = state.deviceSettings.notificationsEnabled
            // Turning the switch on may first ask for permission through enableNotifications. The
            // switch shows the stored value, so it stays off until that path reports true.
            SettingSwitch(
                title = "Выход сахара за пороги уведомлений",
                description = "При выходе за пороги DIA-1 подаст системный сигнал и вибрацию. Повтор — не чаще раза в 15 минут. Не заменяет срочные оповещения CGM.",
                checked = enabled,
                onChecked = { enableNotifications(onNotifications, context, notificationPermissionLauncher, it) },
            )
            Text("ПОРОГИ ТОЛЬКО ДЛЯ УВЕДОМЛЕНИЙ", color = SettingsCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Text("Не изменяют график, коридор 7/14/21, статистику или расчёты.", color = SettingsMuted, fontSize = 10.sp)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both fields edit only local text. Nothing reaches the caller until the save
                // button validates the pair.
                OutlinedTextField(
                    value = lowThresholdText,
                    onValueChange = { lowThresholdText = it },
                    modifier = Modifier.weight(1f),
                    label = SettingsScreenLabels.lowerLabel,
                    suffix = SettingsScreenLabels.lowerUnitLabel,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = highThresholdText,
                    onValueChange = { highThresholdText = it },
                    modifier = Modifier.weight(1f),
                    label = SettingsScreenLabels.upperLabel,
                    suffix = SettingsScreenLabels.upperUnitLabel,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
            }
            SettingSwitch("Уведомлять ниже нижней границы", null, state.deviceSettings.notifyLow, onNotifyLow)
            SettingSwitch("Уведомлять выше верхней границы", null, state.deviceSettings.notifyHigh, onNotifyHigh)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A comma is accepted as the decimal separator, so "3,9" parses as 3.9. Empty or
                // non-numeric text parses to null and is rejected. The lower bound must be
                // strictly below the upper: "10" and "10,0" both give 10.0, the check 10.0 >= 10.0
                // fails, and no callback runs. A valid pair clears the message before calling
                // onNotificationThresholds.
                OutlinedButton(
                    onClick = {
                        val low = lowThresholdText.replace(',', '.').toDoubleOrNull()
                        val high = highThresholdText.replace(',', '.').toDoubleOrNull()
                        if (low == null || high == null || low >= high) {
                            localError = "Введите корректные границы: нижняя должна быть меньше верхней"
                        } else {
                            localError = null
                            onNotificationThresholds(low, high)
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) { SettingsScreenLabels.saveThresholdsButton(this) }
                // On Android 13 and later without POST_NOTIFICATIONS, the test first requests
                // permission and is sent from the launcher callback only if granted. Earlier
                // versions have no runtime notification permission, so the test is sent at once.
                Button(
                    onClick = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                        ) {
                            testAfterPermission = true
                            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            onTestNotification()
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) { SettingsScreenLabels.testSoundButton(this) }
            }
            // Shown only while the state carries a notification message. This screen never sets or
            // clears it.
            state.notificationMessage?.let {
                Text(it, color = SettingsMuted, fontSize = 11.sp)
            }
        }
        SettingsCard("Защита приложения") {
            // Turning protection on requires passing a biometric prompt first. Turning it off
            // happens immediately, and any failure text goes to the shared message line.
            SettingSwitch(
                "Блокировать по биометрии",
                "Сессия остаётся зашифрованной в Android Keystore.",
                state.deviceSettings.biometricEnabled,
                { enableBiometric(onBiometric, context, { localError = it }, it) },
            )
            Text("Блокировать после", color = SettingsMuted, fontSize = 11.sp)
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only these three timeouts are offered, and the button for the stored value is
                // disabled. A stored value outside 1, 5 and 15 leaves all three buttons enabled.
                listOf(1, 5, 15).forEach { minutes ->
                    OutlinedButton(
                        onClick = { onBiometricTimeout(minutes) },
                        enabled = state.deviceSettings.biometricTimeoutMinutes != minutes,
                    ) {
                        Text("$minutes мин", fontSize = 11.sp)
                    }
                }
            }
        }
        SettingsCard("Виджет DIA-1") {
            Text(
                "Текущий сахар, график за 6 часов, время показания и ручное обновление. Виджет использует выбранную здесь светлую, тёмную или системную тему.",
                color = SettingsMuted,
                fontSize = 11.sp,
            )
            // Pinning is offered only where the home screen supports it; otherwise the button is
            // disabled and a hint explains the manual route. The request passes no extras or
            // success callback, so the screen gets no confirmation that a widget was added.
            val manager = AppWidgetManager.getInstance(context)
            Button(
                onClick = {
                    val provider = ComponentName(context, DiaOneWidgetProvider::class.java)
                    manager.requestPinAppWidget(provider, null, null)
                },
                enabled = manager.isRequestPinAppWidgetSupported,
            ) { SettingsScreenLabels.addToHomeButton(this) }
            if (!manager.isRequestPinAppWidgetSupported) {
                Text("Добавьте DIA-1 через меню виджетов вашего рабочего стола.", color = SettingsMuted, fontSize = 10.sp)
            }
        }
        SettingsCard("Обновления") {
            Text("Установлено: 2.0.1 (41)", fontSize = 12.sp)
            // Branch order matters: a running check shows only the spinner. Otherwise an update is
            // offered only when the fetched versionCode is strictly greater than
            // BuildConfig.VERSION_CODE; for example, installed 41 and fetched 42 shows the
            // download button, which opens downloadUrl. An equal or lower code shows the
            // up-to-date text, and missing info shows nothing.
            when {
                state.updateCheckInProgress -> CircularProgressIndicator(color = SettingsCyan)
                state.updateInfo != null && state.updateInfo.versionCode > BuildConfig.VERSION_CODE -> {
                    Text("Доступна ${state.updateInfo.versionName}", color = SettingsCyan, fontWeight = FontWeight.Bold)
                    Button(onClick = { uriHandler.openUri(state.updateInfo.downloadUrl) }) { SettingsScreenLabels.downloadUpdateButton(this) }
                }
                state.updateInfo != null -> Text("Установлена актуальная версия", color = SettingsMuted)
            }
            // Shown independently of the branch above, so an error can appear beside a spinner or
            // a result.
            state.updateError?.let { Text(it, color = SettingsError, fontSize = 12.sp) }
            OutlinedButton(onClick = onCheckUpdate, enabled = !state.updateCheckInProgress) { SettingsScreenLabels.checkUpdatesButton(this) }
        }
        SettingsCard("Локальные данные") {
            // cachedAtMillis is epoch milliseconds, formatted with the default locale's date-time
            // style. Null means no saved copy, which also disables the clear button.
            val cachedLabel = state.cachedAtMillis?.let {
                "Последняя сохранённая копия: ${DateFormat.getDateTimeInstance().format(Date(it))}"
            } ?: "Сохранённой копии пока нет"
            Text(cachedLabel, color = SettingsMuted, fontSize = 11.sp)
            OutlinedButton(onClick = onClearCache, enabled = state.cachedAtMillis != null) { SettingsScreenLabels.clearCacheButton(this) }
        }
        localError?.let {
            Text(it, color = SettingsMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Turning notifications off never involves permission. Turning them on calls onNotifications(true)
 * at once below Android 13 or when POST_NOTIFICATIONS is already granted. Otherwise it only
 * launches the request, and the launcher callback in SettingsScreen, with testAfterPermission
 * false, stores the result.
 */
private fun enableNotifications(
    onNotifications: (Boolean) -> Unit,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    enabled: Boolean,
) {
    if (!enabled) {
        onNotifications(false)
        return
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        onNotifications(true)
    }
}

/**
 * Disabling skips authentication. Enabling first requires strong biometrics to be available and
 * enrolled; if not, it shows a message and the setting stays unchanged. The setting is stored only
 * in onAuthenticationSucceeded. Errors, including cancellation, only show their text.
 * onAuthenticationFailed is not overridden, so single rejected attempts report nothing here.
 */
private fun enableBiometric(
    onBiometric: (Boolean) -> Unit,
    context: Context,
    setError: (String?) -> Unit,
    enabled: Boolean,
) {
    if (!enabled) {
        onBiometric(false)
        return
    }
    // The cast requires the composition's Context to be a FragmentActivity, because
    // BiometricPrompt needs one as its host. Any other Context type throws ClassCastException.
    val activity = context as FragmentActivity
    val manager = BiometricManager.from(context)
    val status = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    if (status != BiometricManager.BIOMETRIC_SUCCESS) {
        setError("На устройстве не настроен поддерживаемый отпечаток или биометрия")
        return
    }
    // Callbacks run on the main executor, so the state writes they trigger happen on the main
    // thread. With only BIOMETRIC_STRONG allowed, the prompt needs negative button text, and
    // pressing that button arrives as onAuthenticationError.
    BiometricPrompt(activity, ContextCompat.getMainExecutor(context), object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            onBiometric(true)
            setError("Биометрическая блокировка включена")
        }
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            setError(errString.toString())
        }
    }).authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("Защитить DIA-1")
            .setSubtitle("Подтвердите включение биометрической блокировки")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText("Отмена")
            .build(),
    )
}

/**
 * Wraps a group of settings in a rounded panel with a cyan border at 18% alpha and an uppercase
 * cyan title. The content is stacked with 10dp spacing.
 */
@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(SettingsPanel, SettingsShape)
            .border(1.dp, SettingsCyan.copy(alpha = .18f), SettingsShape)
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title.uppercase(), color = SettingsCyan, fontSize = 12.sp, fontWeight = FontWeight.Black)
        content()
    }
}

/**
 * A controlled switch: checked comes from the caller, so the toggle moves only when the caller's
 * state changes after onChecked. The title column takes all width the switch leaves, and the
 * description line is omitted when null.
 */
@Composable
private fun SettingSwitch(
    title: String,
    description: String?,
    checked: Boolean,
    onChecked: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f).padding(end = 10.dp)) {
            Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            description?.let { Text(it, color = SettingsMuted, fontSize = 10.sp) }
        }
        Switch(checked = checked, onCheckedChange = onChecked)
    }
}

/**
 * LaunchedEffect(Unit) shows the prompt once when the screen enters composition, not on
 * recomposition. After cancellation or an error, the unlock button shows it again. Logout offers a
 * way out without authenticating, and the latest error text stays under the buttons.
 */
@Composable
fun BiometricLockScreen(onUnlocked: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { authenticateBiometric(context, onUnlocked) { error = it } }
    Column(
        Modifier.fillMaxSize().background(SettingsSpace).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("DIA-1", color = SettingsCyan, fontSize = 34.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(12.dp))
        Text("Дневник защищён на этом устройстве", textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        Button(onClick = { authenticateBiometric(context, onUnlocked) { error = it } }) { SettingsScreenLabels.unlockButton(this) }
        TextButton(onClick = onLogout) { SettingsScreenLabels.logoutButton(this) }
        error?.let { Text(it, color = SettingsError, fontSize = 12.sp, textAlign = TextAlign.Center) }
    }
}

/**
 * Builds the same kind of strong-biometric prompt as enableBiometric, without the canAuthenticate
 * pre-check. Success calls onUnlocked, and any error text, including cancellation, is passed to
 * setError. Like enableBiometric, it requires the Context to be a FragmentActivity.
 */
private fun authenticateBiometric(
    context: Context,
    onUnlocked: () -> Unit,
    setError: (String?) -> Unit,
) {
    val activity = context as FragmentActivity
    BiometricPrompt(activity, ContextCompat.getMainExecutor(context), object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onUnlocked()
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = setError(errString.toString())
    }).authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("DIA-1 заблокирован")
            .setSubtitle("Подтвердите личность для просмотра дневника")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText("Отмена")
            .build(),
    )
}
