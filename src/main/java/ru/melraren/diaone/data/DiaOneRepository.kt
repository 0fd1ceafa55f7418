/*
 * Wraps DiaOneApi calls with session handling backed by SecureTokenStore. Login and register save
 * the session the server returns, and most data calls run through authenticated, which reads the
 * stored access token and, after a 401, refreshes it once under a shared mutex and retries. The
 * dashboard loaders turn a period or custom date range into whole-day ISO date strings for the
 * server, then cut the returned points down to exact millisecond windows. Logout always clears
 * local tokens, whatever the server answers.
 */
package ru.melraren.diaone.data

import android.os.Build
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DiaOneRepository(
    private val api: DiaOneApi,
    private val tokenStore: SecureTokenStore,
) {
    fun savedSession(): MobileSession? = tokenStore.load()

    fun lastUsername(): String? = tokenStore.lastUsername()

    suspend fun login(username: String, password: String): MobileSession {
        // The device label is "manufacturer model" from android.os.Build and is sent to the server
        // with the credentials.
        val device = "${Build.MANUFACTURER} ${Build.MODEL}"
        val session = api.login(username, password, device)
        // The session is stored before it is returned so that later authenticated calls can find a
        // token.
        tokenStore.save(session)
        return session
    }

    suspend fun register(username: String, password: String, passwordConfirm: String): MobileSession {
        val device = "${Build.MANUFACTURER} ${Build.MODEL}"
        val session = api.register(username, password, passwordConfirm, device)
        tokenStore.save(session)
        return session
    }

    suspend fun updateInfo(): AppUpdateInfo = api.updateInfo()

    /**
     * Both bounds are today's local date in yyyy-MM-dd form, so the request covers only the
     * current calendar day, and just its snapshot is kept.
     */
    suspend fun loadCurrentGlucose() = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE).let { today ->
        authenticated { token ->
            api.sugar(token, today, today).snapshot
        }
    }

    suspend fun loadGlucoseDashboard(period: DashboardPeriod): GlucoseDashboard {
        val zone = ZoneId.systemDefault()
        val end = LocalDateTime.now().atZone(zone)
        // For a 24-hour period at 09:00, start is 09:00 the previous day, so the request spans two
        // calendar dates.
        val start = end.minusHours(period.hours.toLong())
        val formatter = DateTimeFormatter.ISO_LOCAL_DATE
        // The server only takes whole dates, so the response can hold points outside the window;
        // they are trimmed in the copy below.
        val dashboard = authenticated { token ->
            api.sugar(token, start.toLocalDate().format(formatter), end.toLocalDate().format(formatter))
        }
        val fromMillis = start.toInstant().toEpochMilli()
        val toMillis = end.toInstant().toEpochMilli()
        return dashboard.copy(
            sugarPoints = dashboard.sugarPoints.filter { it.timeMillis in fromMillis..toMillis },
            forecastPoints = dashboard.forecastPoints.filter { it.timeMillis >= fromMillis },
            rangeStartMillis = fromMillis,
            rangeEndMillis = toMillis,
        )
    }

    suspend fun loadDashboard(
        period: DashboardPeriod,
        customRange: CustomDateRange? = null,
        percentileDays: Int? = null,
    ): DashboardBundle {
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        val formatter = DateTimeFormatter.ISO_LOCAL_DATE
        // Without a custom start, the window begins period.hours before now; for 3 hours that is
        // now minus 10,800,000 ms.
        val selectedFrom = customRange?.startDate?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
            ?: (now - period.hours * 60L * 60L * 1000L)
        // A custom end date becomes the last millisecond of that day: the start of the next day
        // minus 1. A custom range with a null end date falls back to now.
        val selectedTo = customRange?.endDate?.plusDays(1)?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()?.minus(1L)
            ?: now
        val journalTo = journalRangeEnd(selectedTo, customRange, now, zone)
        val requestFrom = Instant.ofEpochMilli(selectedFrom).atZone(zone).toLocalDate().format(formatter)
        val requestTo = Instant.ofEpochMilli(selectedTo).atZone(zone).toLocalDate().format(formatter)
        // The sugar and diary requests run one after the other, and each passes through
        // authenticated on its own, so either may trigger a token refresh.
        val dashboard = authenticated { token ->
            api.sugar(token, requestFrom, requestTo, percentileDays)
        }
        val diary = authenticated { token ->
            api.diary(token, requestFrom, requestTo)
        }
        val visibleSugar = dashboard.sugarPoints.filter { it.timeMillis in selectedFrom..selectedTo }
        // Insulin, meals and the diary are cut at journalTo from journalRangeEnd, while sugar and
        // percentiles use selectedTo as their upper bound.
        val visibleInsulin = dashboard.insulinPoints.filter { it.timeMillis in selectedFrom..journalTo }
        val visibleMeals = dashboard.mealPoints.filter { it.timeMillis in selectedFrom..journalTo }

        // Repeats the daily percentile profile for every day of the selected range.
        fun buildPercentiles(source: List<PercentilePoint>): List<PercentilePoint> {
            if (source.isEmpty()) return emptyList()
            // Only the local time of day of each percentile point is kept; its date is dropped so
            // the profile can be laid over any day.
            val daily = source.map { point ->
                val time = Instant.ofEpochMilli(point.timeMillis).atZone(zone).toLocalTime()
                time to point.value
            }
            val firstDay = Instant.ofEpochMilli(selectedFrom).atZone(zone).toLocalDate()
            val lastDay = Instant.ofEpochMilli(selectedTo).atZone(zone).toLocalDate()
            // The sequence runs from firstDay to lastDay inclusive; it stops when the next day
            // would be after lastDay. For a range from 22:00 on one day to 10:00 the next, it
            // yields two days.
            return generateSequence(firstDay) { day ->
                day.plusDays(1).takeIf { !it.isAfter(lastDay) }
            }.flatMap { day ->
                daily.asSequence().map { (time, value) ->
                    PercentilePoint(day.atTime(time).atZone(zone).toInstant().toEpochMilli(), value)
                }
            }.filter { it.timeMillis in selectedFrom..selectedTo }.toList()
        }

        return DashboardBundle(
            glucose = dashboard.copy(
                sugarPoints = visibleSugar,
                insulinPoints = visibleInsulin,
                mealPoints = visibleMeals,
                percentile10 = buildPercentiles(dashboard.percentile10),
                percentile25 = buildPercentiles(dashboard.percentile25),
                percentile75 = buildPercentiles(dashboard.percentile75),
                percentile90 = buildPercentiles(dashboard.percentile90),
                rangeStartMillis = selectedFrom,
                rangeEndMillis = selectedTo,
            ),
            diary = diary.filter { it.timeMillis in selectedFrom..journalTo },
        )
    }

    suspend fun loadDiaryFormData(): DiaryFormData = authenticated { token ->
        api.diaryFormData(token)
    }

    suspend fun loadDiabetesStats(): List<DiabetesStatsPeriod> = authenticated { token ->
        api.diabetesStats(token)
    }


    suspend fun refreshDiabetesStats(days: Int): DiabetesStats = authenticated { token ->
        api.refreshDiabetesStats(token, days)
    }

    suspend fun loadModelStatus(): ForecastModelStatus = authenticated { token ->
        api.modelStatus(token)
    }

    suspend fun trainModel(): JobRequestResult = authenticated { token ->
        api.trainModel(token)
    }

    suspend fun loadJobStatus(id: Long): BackgroundJobStatus = authenticated { token ->
        api.jobStatus(token, id)
    }

    suspend fun loadMealAnalysis(): MealAnalysisSummary = authenticated { token ->
        api.mealAnalysisData(token)
    }

    suspend fun saveMealAnalysisSettings(
        targetGlucose: Double,
        recommendationsEnabled: Boolean,
        lateCorrectionEnabled: Boolean,
        clearManualCoefficients: Boolean,
        manualUk: Map<String, Double>,
    ) = authenticated { token ->
        api.saveMealAnalysisSettings(
            token,
            targetGlucose,
            recommendationsEnabled,
            lateCorrectionEnabled,
            clearManualCoefficients,
            manualUk,
        )
    }

    suspend fun loadDiaryDetail(id: Long): DiaryEditData = authenticated { token ->
        api.diaryDetail(token, id)
    }

    suspend fun saveDiary(data: DiaryEditData) = authenticated { token ->
        api.saveDiary(token, data)
    }

    suspend fun recommendMealDose(data: DiaryEditData): MealDoseEstimate = authenticated { token ->
        api.recommendMealDose(token, data)
    }


    suspend fun recalculateMealAnalysis(): JobRequestResult = authenticated { token ->
        api.recalculateMealAnalysis(token)
    }

    suspend fun deleteDiary(id: Long) = authenticated { token ->
        api.deleteDiary(token, id)
    }

    suspend fun loadInsulinDetail(id: Long): InsulinEditData = authenticated { token ->
        api.insulinDetail(token, id)
    }

    suspend fun saveInsulin(data: InsulinEditData) = authenticated { token ->
        api.saveInsulin(token, data)
    }

    suspend fun deleteInsulin(id: Long) = authenticated { token ->
        api.deleteInsulin(token, id)
    }

    suspend fun loadProfile(): UserProfileSettings = authenticated { token ->
        api.profile(token)
    }

    suspend fun saveProfile(draft: UserProfileDraft) = authenticated { token ->
        api.saveProfile(token, draft)
    }

    suspend fun loadIngredients(): Pair<List<IngredientItem>, List<MeasureUnitOption>> {
        // The two lists are fetched one after the other; a failure in either call fails the whole
        // load.
        val ingredients = authenticated { token -> api.ingredients(token) }
        val units = authenticated { token -> api.measureUnits(token) }
        return ingredients to units
    }

    suspend fun saveIngredient(draft: IngredientDraft) = authenticated { token ->
        api.saveIngredient(token, draft)
    }

    suspend fun deleteIngredient(id: Long) = authenticated { token ->
        api.deleteIngredient(token, id)
    }

    suspend fun loadDishes(): List<DishSummary> = authenticated { token ->
        api.dishes(token)
    }

    suspend fun loadDishDetail(id: Long): DishDraft = authenticated { token ->
        api.dishDetail(token, id)
    }

    suspend fun saveDish(draft: DishDraft) = authenticated { token ->
        api.saveDish(token, draft)
    }

    suspend fun deleteDish(id: Long) = authenticated { token ->
        api.deleteDish(token, id)
    }

    suspend fun loadSupportTickets(): List<SupportTicket> = authenticated { token ->
        api.supportTickets(token)
    }

    suspend fun createSupportTicket(
        category: String,
        subject: String,
        body: String,
    ): SupportTicket = authenticated { token ->
        api.createSupportTicket(token, category, subject, body)
    }

    suspend fun loadCapabilities(): AppCapabilities = authenticated { token ->
        api.capabilities(token)
    }

    private suspend fun <T> authenticated(block: suspend (String) -> T): T {
        // Without a stored session, SessionExpiredException is thrown before any request is made.
        val current = tokenStore.load() ?: throw SessionExpiredException()
        return try {
            block(current.accessToken)
        } catch (expired: ApiException) {
            // Only a 401 leads to a refresh; every other API error goes straight back to the
            // caller.
            if (expired.statusCode != 401) throw expired
            val refreshed = refreshMutex.withLock {
                // The session is read again inside the lock because another coroutine may have
                // replaced or cleared it while this one waited.
                val latest = tokenStore.load() ?: throw SessionExpiredException()
                // A token that differs from the one that failed means a refresh has already
                // happened, so it is reused and no second refresh request is sent.
                if (latest.accessToken != current.accessToken) {
                    latest
                } else {
                    try {
                        // The refreshed session is saved while the lock is still held, so waiting
                        // coroutines see it as soon as they enter.
                        api.refresh(latest.refreshToken).also(tokenStore::save)
                    } catch (error: ApiException) {
                        // A 401 on refresh means the refresh token is no longer accepted: stored
                        // tokens are cleared and the caller gets SessionExpiredException. Other
                        // refresh errors propagate and leave the store as it is.
                        if (error.statusCode == 401) {
                            tokenStore.clear()
                            throw SessionExpiredException()
                        }
                        throw error
                    }
                }
            }
            // The block is retried only once; if it fails again, even with another 401, that
            // exception goes to the caller.
            block(refreshed.accessToken)
        }
    }

    suspend fun logout() {
        val current = tokenStore.load()
        try {
            // The server is told about the logout only when a session is stored.
            if (current != null) api.logout(current.accessToken)
        } catch (_: Exception) {
            // Локальный выход не должен зависеть от доступности сервера.
        } finally {
            // Clearing happens in finally, so local tokens are removed even when the server call
            // fails.
            tokenStore.clear()
        }
    }

    private companion object {
        /**
         * The mutex sits in the companion, so all DiaOneRepository instances share it and run at
         * most one refresh at a time.
         */
        val refreshMutex = Mutex()
    }
}
