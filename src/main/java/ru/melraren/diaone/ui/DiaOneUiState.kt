/*
 * Holds the whole UI state as one immutable snapshot. Every property is a val with a default, so a
 * fresh instance needs no arguments, and a change means building a new value, usually with the
 * data-class copy function. The properties come in groups, one for each area: diary and dashboard,
 * statistics, forecast model, meal analysis, ingredients, dishes, profile and support. Each group
 * pairs its content (a list or a nullable object) with Boolean progress flags and nullable error
 * or message strings. Nothing in the class ties a group's fields together, so a loading flag and
 * an error can both be set at once. Keeping them consistent falls to the code that produces each
 * copy.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.AppCapabilities
import ru.melraren.diaone.data.AppUpdateInfo
import ru.melraren.diaone.data.CustomDateRange
import ru.melraren.diaone.data.DashboardPeriod
import ru.melraren.diaone.data.DeviceSettings
import ru.melraren.diaone.data.DiabetesStatsPeriod
import ru.melraren.diaone.data.DiaryEditData
import ru.melraren.diaone.data.DiaryEntry
import ru.melraren.diaone.data.DiaryFormData
import ru.melraren.diaone.data.DishDraft
import ru.melraren.diaone.data.DishSummary
import ru.melraren.diaone.data.ForecastModelStatus
import ru.melraren.diaone.data.GlucoseDashboard
import ru.melraren.diaone.data.GlucoseSnapshot
import ru.melraren.diaone.data.IngredientDraft
import ru.melraren.diaone.data.IngredientItem
import ru.melraren.diaone.data.InsulinEditData
import ru.melraren.diaone.data.MealAnalysisSummary
import ru.melraren.diaone.data.MealDoseEstimate
import ru.melraren.diaone.data.MeasureUnitOption
import ru.melraren.diaone.data.SupportTicket
import ru.melraren.diaone.data.ThemeMode
import ru.melraren.diaone.data.UserProfileSettings

/**
 * The defaults give the starting state. Theme is SYSTEM, connection status is WAITING, screen is
 * DIARY, period is DAY and authenticated is false. Username, rememberedUsername and refreshedAt
 * are empty strings, every list is empty and every nullable field is null, including the Int? day
 * counts statsRefreshingDays and percentileDays. Data-class equals and hashCode cover all of these
 * properties, so two snapshots are equal only when each field matches. For example, copying with
 * refreshInProgress set to true and then back to false gives a value equal to the one before.
 */
data class DiaOneUiState(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val deviceSettings: DeviceSettings = DeviceSettings(),
    val deviceLocked: Boolean = false,
    val registrationVisible: Boolean = false,
    val registrationInProgress: Boolean = false,
    val registrationError: String? = null,
    val connectionStatus: ConnectionStatus = ConnectionStatus.WAITING,
    val cachedAtMillis: Long? = null,
    val updateInfo: AppUpdateInfo? = null,
    val updateCheckInProgress: Boolean = false,
    val updateError: String? = null,
    val notificationMessage: String? = null,
    val authenticated: Boolean = false,
    val username: String = "",
    val rememberedUsername: String = "",
    val loginInProgress: Boolean = false,
    val refreshInProgress: Boolean = false,
    val glucose: GlucoseSnapshot? = null,
    val dashboard: GlucoseDashboard? = null,
    val diary: List<DiaryEntry> = emptyList(),
    val period: DashboardPeriod = DashboardPeriod.DAY,
    val customDateRange: CustomDateRange? = null,
    val refreshedAt: String = "",
    val error: String? = null,
    val formData: DiaryFormData? = null,
    val diaryEditor: DiaryEditData? = null,
    val insulinEditor: InsulinEditData? = null,
    val editorInProgress: Boolean = false,
    val mealDoseEstimate: MealDoseEstimate? = null,
    val recommendationInProgress: Boolean = false,
    val statsExpanded: Boolean = false,
    val diabetesStats: List<DiabetesStatsPeriod> = emptyList(),
    val statsLoading: Boolean = false,
    val statsRefreshingDays: Int? = null,
    val statsError: String? = null,
    val percentileDays: Int? = null,
    val modelPanelExpanded: Boolean = false,
    val modelStatus: ForecastModelStatus? = null,
    val modelStatusLoading: Boolean = false,
    val modelTraining: Boolean = false,
    val modelMessage: String? = null,
    val modelError: String? = null,
    val mealAnalysisExpanded: Boolean = false,
    val mealAnalysis: MealAnalysisSummary? = null,
    val mealAnalysisLoading: Boolean = false,
    val mealAnalysisRecalculating: Boolean = false,
    val mealAnalysisError: String? = null,
    val mealSettingsSaving: Boolean = false,
    val screen: AppScreen = AppScreen.DIARY,
    val ingredients: List<IngredientItem> = emptyList(),
    val measureUnits: List<MeasureUnitOption> = emptyList(),
    val ingredientsLoading: Boolean = false,
    val ingredientEditor: IngredientDraft? = null,
    val ingredientBusy: Boolean = false,
    val ingredientsError: String? = null,
    val dishes: List<DishSummary> = emptyList(),
    val dishesLoading: Boolean = false,
    val dishEditor: DishDraft? = null,
    val dishBusy: Boolean = false,
    val dishesError: String? = null,
    val profile: UserProfileSettings? = null,
    val profileLoading: Boolean = false,
    val profileSaving: Boolean = false,
    val profileError: String? = null,
    val profileMessage: String? = null,
    val supportTickets: List<SupportTicket> = emptyList(),
    val supportLoading: Boolean = false,
    val supportSending: Boolean = false,
    val supportError: String? = null,
    val supportMessage: String? = null,
    val capabilities: AppCapabilities? = null,
)
