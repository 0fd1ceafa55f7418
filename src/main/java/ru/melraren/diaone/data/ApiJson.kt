/*
 * Turns the server's JSON bodies into the app's data classes and, for edits and drafts, builds the
 * bodies sent back. Readers use get* for fields the server must send, and those throw
 * JSONException when absent. They use opt* or the nullable optional* helpers for the rest, where
 * org.json falls back to "", 0, false or the given default. Writers chain put calls, and org.json
 * drops a key whose value is null, so nullable fields are simply left out of the body. Nested
 * objects reuse the same functions, as job does for jobRequest and modelStatus, and stats for
 * statsPeriods.
 */
package ru.melraren.diaone.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSON of the server API in one place: snake_case keys as in DashboardCacheStore, times as
 * epoch millis ("time", "time_millis") or ISO date ("yyyy-MM-dd") and "HH:mm" strings.
 */
internal object ApiJson {
    /**
     * runCatching turns a body that is not JSON into null instead of an exception.
     */
    fun errorMessage(body: String): String? =
        runCatching { JSONObject(body).optionalString("error") }.getOrNull()

    /**
     * Tokens and username are required; missing expiry times become empty strings.
     */
    fun session(json: JSONObject) = MobileSession(
        accessToken = json.getString("access_token"),
        refreshToken = json.getString("refresh_token"),
        accessExpiresAt = json.optString("access_expires_at"),
        refreshExpiresAt = json.optString("refresh_expires_at"),
        username = json.getString("username"),
    )

    /**
     * size_bytes reads 0 and sha256 reads an empty string when the server omits them.
     */
    fun updateInfo(json: JSONObject) = AppUpdateInfo(
        versionCode = json.getInt("version_code"),
        versionName = json.getString("version_name"),
        publishedAt = json.optString("published_at"),
        downloadUrl = json.getString("download_url"),
        sizeBytes = json.optLong("size_bytes"),
        sha256 = json.optString("sha256"),
    )

    /**
     * snapshot and the sugar, insulin, meals and forecast_points arrays are required, so a missing
     * one throws; the percentile arrays are optional.
     */
    fun dashboard(json: JSONObject): GlucoseDashboard {
        val snapshot = json.getJSONObject("snapshot")
        fun points(name: String) = json.getJSONArray(name).objects().map { SugarPoint(it.getLong("time"), it.getDouble("value")) }
        // optJSONArray gives null for an absent key, and orEmpty turns that into an empty list.
        fun percentiles(name: String) = json.optJSONArray(name)?.objects().orEmpty()
            .map { PercentilePoint(it.getLong("time"), it.getDouble("value")) }
        return GlucoseDashboard(
            snapshot = GlucoseSnapshot(
                currentValue = snapshot.optionalDouble("current"),
                trendArrow = snapshot.optString("trend_arrow"),
                trendColor = snapshot.optString("trend_color"),
                forecastValue = snapshot.optionalDouble("forecast"),
                latestTime = snapshot.optString("latest_time"),
            ),
            sugarPoints = points("sugar"),
            insulinPoints = json.getJSONArray("insulin").objects()
                .map { InsulinPoint(it.getLong("time"), it.getDouble("amount"), it.getInt("type")) },
            mealPoints = json.getJSONArray("meals").objects().map {
                // xe is required, while meal type, dish and speed are optional text that is empty
                // when absent.
                MealPoint(it.getLong("time"), it.getDouble("xe"), it.optString("meal_type"), it.optString("dish"), it.optString("speed"))
            },
            forecastPoints = points("forecast_points"),
            percentile10 = percentiles("p10"),
            percentile25 = percentiles("p25"),
            percentile75 = percentiles("p75"),
            percentile90 = percentiles("p90"),
            historicalCv = json.optionalDouble("cv"),
            historicalGmi = json.optionalDouble("gmi"),
            rangeStartMillis = json.optLong("range_start"),
            rangeEndMillis = json.optLong("range_end"),
        )
    }

    /**
     * Each element needs id, record_type and time_millis; everything else may be absent.
     */
    fun diaryEntries(json: JSONArray) = json.objects().map {
        DiaryEntry(
            id = it.getLong("id"),
            recordType = it.getString("record_type"),
            timeMillis = it.getLong("time_millis"),
            date = it.optString("date"),
            time = it.optString("time"),
            mealType = it.optString("meal_type"),
            sugar = it.optionalDouble("sugar"),
            insulin = it.optionalDouble("insulin"),
            xe = it.optionalDouble("xe"),
            dishes = it.optString("dishes"),
            ingredients = it.optString("ingredients"),
        )
    }

    /**
     * dishes and ingredients share one shape: id, name, carbohydrates and xe_per100, all required.
     */
    fun diaryFormData(json: JSONObject): DiaryFormData {
        fun foods(name: String) = json.getJSONArray(name).objects().map {
            FoodOption(it.getLong("id"), it.getString("name"), it.getDouble("carbohydrates"), it.getDouble("xe_per100"))
        }
        return DiaryFormData(
            mealTypes = json.getJSONArray("meal_types").objects().map { MealTypeOption(it.getLong("id"), it.getString("name")) },
            dishes = foods("dishes"),
            ingredients = foods("ingredients"),
        )
    }

    fun statsPeriods(json: JSONArray) = json.objects().map {
        // A period keeps its day count even when it has no stats object; stats is then null for
        // that period.
        DiabetesStatsPeriod(it.getInt("days"), it.optJSONObject("stats")?.let(::stats))
    }

    /**
     * The three range shares default to 0.0, while each coefficient and suggestion stays null when
     * absent.
     */
    fun stats(json: JSONObject) = DiabetesStats(
        days = json.getInt("days"),
        morningUk = json.optionalDouble("morning_uk"),
        morningKchi = json.optionalDouble("morning_kchi"),
        morningAnalysis = json.optString("morning_analysis"),
        morningSuggestedUk = json.optionalDouble("morning_suggested_uk"),
        morningPauseAdvice = json.optString("morning_pause_advice"),
        eveningUk = json.optionalDouble("evening_uk"),
        eveningKchi = json.optionalDouble("evening_kchi"),
        eveningAnalysis = json.optString("evening_analysis"),
        eveningSuggestedUk = json.optionalDouble("evening_suggested_uk"),
        eveningPauseAdvice = json.optString("evening_pause_advice"),
        timeInRange = json.optDouble("time_in_range", 0.0),
        timeAboveRange = json.optDouble("time_above_range", 0.0),
        timeBelowRange = json.optDouble("time_below_range", 0.0),
        calculatedAt = json.optString("calculated_at"),
    )

    fun job(json: JSONObject) = BackgroundJobStatus(
        json.getLong("id"), json.getString("kind"), json.getString("status"), json.optionalString("error"),
    )

    /**
     * The nested job object is required and read by job.
     */
    fun jobRequest(json: JSONObject) = JobRequestResult(json.optString("message"), job(json.getJSONObject("job")))

    /**
     * An absent horizons array reads as an empty list, and an absent job as null.
     */
    fun modelStatus(json: JSONObject) = ForecastModelStatus(
        available = json.getBoolean("available"),
        savedAt = json.optionalString("saved_at"),
        trainingRows = json.optionalInt("training_rows"),
        validationRows = json.optionalInt("validation_rows"),
        horizons = json.optJSONArray("horizons")?.objects().orEmpty().map {
            ForecastHorizonQuality(it.getInt("minutes"), it.optionalDouble("mae"), it.optionalDouble("rmse"), it.optionalDouble("improvement"))
        },
        job = json.optJSONObject("job")?.let(::job),
    )

    /**
     * settings with its periods array and the ingredients array are required; run is optional.
     */
    fun mealAnalysis(json: JSONObject): MealAnalysisSummary {
        val settings = json.getJSONObject("settings")
        return MealAnalysisSummary(
            run = json.optJSONObject("run")?.let {
                MealAnalysisRunSummary(
                    it.optString("algorithm_version"), it.optionalString("finished_at"), it.optInt("episodes_total"),
                    it.optInt("episodes_usable"), it.optInt("ingredients_total"), it.optInt("ingredients_with_profile"),
                    it.optBoolean("is_stale"),
                )
            },
            ingredients = json.getJSONArray("ingredients").objects().map {
                // dose_factor defaults to 1.0 and confidence_score to 0.0 when absent.
                IngredientResponseSummary(
                    it.getString("name"), it.optInt("observation_count"), it.optionalDouble("early_effect"),
                    it.optionalDouble("late_effect"), it.optDouble("dose_factor", 1.0), it.optDouble("confidence_score", 0.0),
                    it.optString("confidence_level"),
                )
            },
            settings = MealAnalysisSettingsSummary(
                targetGlucose = settings.optionalDouble("target_glucose"),
                recommendationsEnabled = settings.optBoolean("recommendations_enabled"),
                lateCorrectionEnabled = settings.optBoolean("late_correction_enabled"),
                confirmedAt = settings.optionalString("confirmed_at"),
                periods = settings.getJSONArray("periods").objects().map {
                    DosePeriodSummary(
                        it.getString("key"), it.optString("label"), it.optString("start"), it.optString("end"),
                        it.optionalDouble("uk"), it.optionalDouble("kchi"), it.optString("source"),
                    )
                },
            ),
        )
    }

    /**
     * manual_uk becomes an object mapping each key of the map to its value. put throws
     * JSONException for a NaN or infinite target.
     */
    fun mealSettings(target: Double, recommendations: Boolean, late: Boolean, clearManual: Boolean, manualUk: Map<String, Double>) =
        JSONObject()
            .put("target_glucose", target)
            .put("recommendations_enabled", recommendations)
            .put("late_correction_enabled", late)
            .put("clear_manual_coefficients", clearManual)
            .put("manual_uk", JSONObject(manualUk))

    /**
     * id is optional and comes back null when absent; ingredients and dishes both use the {id,
     * weight} shape read by foodAmounts.
     */
    fun diaryEdit(json: JSONObject) = DiaryEditData(
        id = json.optionalLong("id"),
        date = json.getString("date"),
        time = json.getString("time"),
        mealTypeId = json.getLong("meal_type_id"),
        sugar = json.optionalDouble("sugar"),
        ingredients = json.getJSONArray("ingredients").foodAmounts(),
        dishes = json.getJSONArray("dishes").foodAmounts(),
        recommendationId = json.optionalString("recommendation_id"),
    )

    /**
     * Writes the same shape that diaryEdit(json) reads, so an edit can round-trip; a null id,
     * sugar or recommendation_id leaves that key out.
     */
    fun diaryEdit(data: DiaryEditData): JSONObject = JSONObject()
        .put("id", data.id)
        .put("date", data.date)
        .put("time", data.time)
        .put("meal_type_id", data.mealTypeId)
        .put("sugar", data.sugar)
        .put("ingredients", JSONArray(data.ingredients.map { JSONObject().put("id", it.id).put("weight", it.weight) }))
        .put("dishes", JSONArray(data.dishes.map { JSONObject().put("id", it.id).put("weight", it.weight) }))
        .put("recommendation_id", data.recommendationId)

    /**
     * status is the only required field; each dose part stays null when the server leaves it out.
     */
    fun doseEstimate(json: JSONObject) = MealDoseEstimate(
        status = json.getString("status"),
        message = json.optString("message"),
        recommendationId = json.optionalString("recommendation_id"),
        foodDose = json.optionalDouble("food_dose"),
        initialDose = json.optionalDouble("initial_dose"),
        xe = json.optionalDouble("xe"),
        uk = json.optionalDouble("uk"),
        kchi = json.optionalDouble("kchi"),
        correctionBeforeIob = json.optionalDouble("correction_before_iob"),
        correctionAfterIob = json.optionalDouble("correction_after_iob"),
        iob = json.optionalDouble("iob"),
        similarEpisodeCount = json.optInt("similar_episode_count"),
        confidence = json.optDouble("confidence", 0.0),
        isStale = json.optBoolean("is_stale"),
        lateCorrection = json.optJSONObject("late_correction")?.let {
            LateCorrectionEstimate(it.optionalDouble("dose"), it.optionalInt("after_minutes"), it.optionalString("at_time"), it.optString("message"))
        },
        shadowCandidate = json.optJSONObject("shadow_candidate")?.let { ShadowDoseEstimate(it.getDouble("dose"), it.optString("message")) },
    )

    /**
     * date, time, dose and insulin_type are required; an absent id reads as null.
     */
    fun insulinEdit(json: JSONObject) = InsulinEditData(
        json.optionalLong("id"), json.getString("date"), json.getString("time"), json.getDouble("dose"), json.getInt("insulin_type"),
    )

    /**
     * Mirrors insulinEdit(json), and a null id is left out of the body.
     */
    fun insulinEdit(data: InsulinEditData): JSONObject = JSONObject()
        .put("id", data.id)
        .put("date", data.date)
        .put("time", data.time)
        .put("dose", data.dose)
        .put("insulin_type", data.insulinType)

    /**
     * Only whether each password is set is read, never the password itself; timezones is required.
     */
    fun profile(json: JSONObject) = UserProfileSettings(
        username = json.getString("username"),
        cgmSource = json.optString("cgm_source"),
        medtrumLogin = json.optString("medtrum_login"),
        medtrumPasswordSet = json.optBoolean("medtrum_password_set"),
        libreLogin = json.optString("libre_login"),
        librePasswordSet = json.optBoolean("libre_password_set"),
        libreRegion = json.optString("libre_region"),
        timezone = json.optString("timezone"),
        timezones = json.getJSONArray("timezones").objects().map { ProfileTimezone(it.getString("value"), it.getString("label")) },
    )

    /**
     * A null login or password leaves its key out of the body, while the clear_* flags are always
     * sent.
     */
    fun profileDraft(draft: UserProfileDraft): JSONObject = JSONObject()
        .put("cgm_source", draft.cgmSource)
        .put("medtrum_login", draft.medtrumLogin)
        .put("medtrum_password", draft.medtrumPassword)
        .put("clear_medtrum_password", draft.clearMedtrumPassword)
        .put("libre_login", draft.libreLogin)
        .put("libre_password", draft.librePassword)
        .put("clear_libre_password", draft.clearLibrePassword)
        .put("libre_region", draft.libreRegion)
        .put("timezone", draft.timezone)

    /**
     * The nutrient values, gi and measure_unit_id are required; xe defaults to 0.0 and
     * grams_per_xe may be null.
     */
    fun ingredients(json: JSONArray) = json.objects().map {
        IngredientItem(
            it.getLong("id"), it.getString("name"), it.getDouble("proteins"), it.getDouble("fats"), it.getDouble("carbohydrates"),
            it.getInt("gi"), it.getLong("measure_unit_id"), it.optString("measure_unit_name"), it.optDouble("xe", 0.0),
            it.optionalDouble("grams_per_xe"),
        )
    }

    /**
     * A null id leaves the key out of the body.
     */
    fun ingredientDraft(draft: IngredientDraft): JSONObject = JSONObject()
        .put("id", draft.id)
        .put("name", draft.name)
        .put("proteins", draft.proteins)
        .put("fats", draft.fats)
        .put("carbohydrates", draft.carbohydrates)
        .put("gi", draft.gi)
        .put("measure_unit_id", draft.measureUnitId)

    fun measureUnits(json: JSONArray) = json.objects().map { MeasureUnitOption(it.getLong("id"), it.getString("name")) }

    /**
     * All nutrient totals and xe are required; only grams_per_xe may be absent.
     */
    fun dishes(json: JSONArray) = json.objects().map {
        DishSummary(
            it.getLong("id"), it.getString("name"), it.getDouble("calories"), it.getDouble("proteins"), it.getDouble("fats"),
            it.getDouble("carbohydrates"), it.getDouble("xe"), it.optionalDouble("grams_per_xe"),
        )
    }

    /**
     * Each ingredient line uses ingredient_id, not the id key used by foodAmounts.
     */
    fun dishDraft(json: JSONObject) = DishDraft(
        json.optionalLong("id"),
        json.getString("name"),
        json.getJSONArray("ingredients").objects().map { DishIngredientDraft(it.getLong("ingredient_id"), it.getDouble("weight")) },
    )

    /**
     * Writes the same shape that dishDraft(json) reads.
     */
    fun dishDraft(draft: DishDraft): JSONObject = JSONObject()
        .put("id", draft.id)
        .put("name", draft.name)
        .put("ingredients", JSONArray(draft.ingredients.map { JSONObject().put("ingredient_id", it.ingredientId).put("weight", it.weight) }))

    fun tickets(json: JSONArray) = json.objects().map(::ticket)

    /**
     * Only id is required; missing text fields become empty strings.
     */
    fun ticket(json: JSONObject) = SupportTicket(
        json.getLong("id"), json.optString("subject"), json.optString("body"), json.optString("status_display"),
        json.optString("admin_reply"),
    )

    /**
     * Every field is optional, so an absent flag reads as false and an absent count as 0.
     */
    fun capabilities(json: JSONObject) = AppCapabilities(
        sugarForecast = json.optBoolean("sugar_forecast"),
        modelTraining = json.optBoolean("model_training"),
        mealAnalysis = json.optBoolean("meal_analysis"),
        insulinRecommendations = json.optBoolean("insulin_recommendations"),
        historyDays = json.optInt("history_days"),
        minimumHistoryDays = json.optInt("minimum_history_days"),
        historyReady = json.optBoolean("history_ready"),
    )

    /**
     * These are the {id, weight} lines of a meal edit, and both fields are required.
     */
    private fun JSONArray.foodAmounts() = objects().map { FoodAmount(it.getLong("id"), it.getDouble("weight")) }

    // objects(), optionalString() and optionalDouble() are the cache's readers (DashboardCacheStore.kt).
    private fun JSONObject.optionalLong(name: String): Long? = optionalDouble(name)?.toLong()

    /**
     * Like optionalLong, this goes through the double reader, so a fraction is cut toward zero
     * (12.7 gives 12) and values outside the Int range saturate at its bounds; for optionalLong,
     * only whole numbers up to 2^53 stay exact.
     */
    private fun JSONObject.optionalInt(name: String): Int? = optionalDouble(name)?.toInt()
}
