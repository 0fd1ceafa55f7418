/*
 * Turns each server operation into one HTTP request and hands the JSON answer to ApiJson for
 * parsing. Each public method builds a path, an optional query and an optional JSON body. It then
 * goes through obj or arr, which parse the text returned by call as an object or an array; methods
 * without a result call call directly and drop the text. call does the network work on the IO
 * dispatcher, adds the bearer header only when a token is given, and turns any status outside
 * 200..299 into ApiException. The base URL is the only state the instance holds.
 */
package ru.melraren.diaone.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.melraren.diaone.BuildConfig

/**
 * Client of the server's JSON API. Each call takes the access token first and sends it as a
 * bearer header; a non-2xx answer throws ApiException with the server's own message. The system
 * property diaone.api.url points it at another server, such as the stand-in of the tests.
 */
class DiaOneApi(baseUrl: String = System.getProperty("diaone.api.url") ?: BuildConfig.API_BASE_URL) {
    /**
     * Every path starts with a slash, so a trailing slash on the base would give a doubled slash
     * in the URL; trimming keeps the join at exactly one.
     */
    private val baseUrl = baseUrl.trimEnd('/')

    /**
     * Sign-in sends no token; the returned session is what later calls take their access token
     * from.
     */
    suspend fun login(username: String, password: String, device: String): MobileSession = ApiJson.session(
        obj("POST", "/api/auth/login", body = JSONObject().put("username", username).put("password", password).put("device", device)),
    )

    /**
     * password_confirm goes to the server as typed, so a mismatch is reported there and comes back
     * as ApiException.
     */
    suspend fun register(username: String, password: String, passwordConfirm: String, device: String): MobileSession = ApiJson.session(
        obj(
            "POST", "/api/auth/register",
            body = JSONObject().put("username", username).put("password", password)
                .put("password_confirm", passwordConfirm).put("device", device),
        ),
    )

    /**
     * The refresh token travels in the body, not in the Authorization header, since this call
     * passes no token to obj.
     */
    suspend fun refresh(refreshToken: String): MobileSession =
        ApiJson.session(obj("POST", "/api/auth/refresh", body = JSONObject().put("refresh_token", refreshToken)))

    /**
     * The answer body is ignored, but a non-2xx status still throws from call.
     */
    suspend fun logout(token: String) {
        call("POST", "/api/auth/logout", token)
    }

    /**
     * No token is passed, so this request carries no Authorization header.
     */
    suspend fun updateInfo(): AppUpdateInfo = ApiJson.updateInfo(obj("GET", "/api/app/update"))

    suspend fun sugar(token: String, from: String, to: String, percentileDays: Int? = null): GlucoseDashboard {
        // With percentileDays null the parameter is left out; with 14 the suffix is
        // "&percentile_days=14", added after the encoded from and to.
        val percentiles = percentileDays?.let { "&percentile_days=$it" }.orEmpty()
        return ApiJson.dashboard(obj("GET", "/api/sugar?from=${encode(from)}&to=${encode(to)}$percentiles", token))
    }

    suspend fun diary(token: String, from: String, to: String): List<DiaryEntry> =
        ApiJson.diaryEntries(arr("GET", "/api/diary?from=${encode(from)}&to=${encode(to)}", token))

    suspend fun diaryFormData(token: String): DiaryFormData = ApiJson.diaryFormData(obj("GET", "/api/diary/form", token))

    suspend fun diaryDetail(token: String, id: Long): DiaryEditData = ApiJson.diaryEdit(obj("GET", "/api/diary/$id", token))

    suspend fun saveDiary(token: String, data: DiaryEditData) {
        // The response text is dropped; only a failing status reaches the caller, as ApiException.
        call("POST", "/api/diary", token, ApiJson.diaryEdit(data))
    }

    suspend fun deleteDiary(token: String, id: Long) {
        call("DELETE", "/api/diary/$id", token)
    }

    /**
     * Sends the same JSON that saveDiary posts, but to the dose path, and parses the answer as an
     * estimate instead of discarding it.
     */
    suspend fun recommendMealDose(token: String, data: DiaryEditData): MealDoseEstimate =
        ApiJson.doseEstimate(obj("POST", "/api/diary/dose", token, ApiJson.diaryEdit(data)))

    suspend fun insulinDetail(token: String, id: Long): InsulinEditData = ApiJson.insulinEdit(obj("GET", "/api/insulin/$id", token))

    suspend fun saveInsulin(token: String, data: InsulinEditData) {
        call("POST", "/api/insulin", token, ApiJson.insulinEdit(data))
    }

    suspend fun deleteInsulin(token: String, id: Long) {
        call("DELETE", "/api/insulin/$id", token)
    }

    suspend fun diabetesStats(token: String): List<DiabetesStatsPeriod> = ApiJson.statsPeriods(arr("GET", "/api/stats", token))

    /**
     * The period goes in the path, so days = 30 posts to /api/stats/30 with no body.
     */
    suspend fun refreshDiabetesStats(token: String, days: Int): DiabetesStats = ApiJson.stats(obj("POST", "/api/stats/$days", token))

    suspend fun modelStatus(token: String): ForecastModelStatus = ApiJson.modelStatus(obj("GET", "/api/model", token))

    /**
     * Returns a job request result; its progress is read later through jobStatus.
     */
    suspend fun trainModel(token: String): JobRequestResult = ApiJson.jobRequest(obj("POST", "/api/model/train", token))

    suspend fun jobStatus(token: String, id: Long): BackgroundJobStatus = ApiJson.job(obj("GET", "/api/jobs/$id", token))

    suspend fun mealAnalysisData(token: String): MealAnalysisSummary = ApiJson.mealAnalysis(obj("GET", "/api/meal-analysis", token))

    suspend fun saveMealAnalysisSettings(
        token: String,
        targetGlucose: Double,
        recommendationsEnabled: Boolean,
        lateCorrectionEnabled: Boolean,
        clearManualCoefficients: Boolean,
        manualUk: Map<String, Double>,
    ) {
        // ApiJson builds the whole body, including the manual coefficient map and the flag that
        // clears the manual coefficients.
        val body = ApiJson.mealSettings(targetGlucose, recommendationsEnabled, lateCorrectionEnabled, clearManualCoefficients, manualUk)
        call("POST", "/api/meal-analysis/settings", token, body)
    }

    suspend fun recalculateMealAnalysis(token: String): JobRequestResult =
        ApiJson.jobRequest(obj("POST", "/api/meal-analysis/recalculate", token))

    suspend fun profile(token: String): UserProfileSettings = ApiJson.profile(obj("GET", "/api/profile", token))

    suspend fun saveProfile(token: String, draft: UserProfileDraft) {
        call("POST", "/api/profile", token, ApiJson.profileDraft(draft))
    }

    suspend fun ingredients(token: String): List<IngredientItem> = ApiJson.ingredients(arr("GET", "/api/ingredients", token))

    suspend fun measureUnits(token: String): List<MeasureUnitOption> = ApiJson.measureUnits(arr("GET", "/api/measure-units", token))

    suspend fun saveIngredient(token: String, draft: IngredientDraft) {
        call("POST", "/api/ingredients", token, ApiJson.ingredientDraft(draft))
    }

    suspend fun deleteIngredient(token: String, id: Long) {
        call("DELETE", "/api/ingredients/$id", token)
    }

    suspend fun dishes(token: String): List<DishSummary> = ApiJson.dishes(arr("GET", "/api/dishes", token))

    suspend fun dishDetail(token: String, id: Long): DishDraft = ApiJson.dishDraft(obj("GET", "/api/dishes/$id", token))

    suspend fun saveDish(token: String, draft: DishDraft) {
        call("POST", "/api/dishes", token, ApiJson.dishDraft(draft))
    }

    suspend fun deleteDish(token: String, id: Long) {
        call("DELETE", "/api/dishes/$id", token)
    }

    suspend fun supportTickets(token: String): List<SupportTicket> = ApiJson.tickets(arr("GET", "/api/support", token))

    suspend fun createSupportTicket(token: String, category: String, subject: String, body: String): SupportTicket = ApiJson.ticket(
        obj("POST", "/api/support", token, JSONObject().put("category", category).put("subject", subject).put("body", body)),
    )

    suspend fun capabilities(token: String): AppCapabilities = ApiJson.capabilities(obj("GET", "/api/capabilities", token))

    /**
     * The whole answer must be one JSON object; empty text or an array makes the JSONObject
     * constructor throw JSONException.
     */
    private suspend fun obj(method: String, path: String, token: String? = null, body: JSONObject? = null) =
        JSONObject(call(method, path, token, body))

    /**
     * Takes no body, so it only suits requests without one, such as the GETs that use it.
     */
    private suspend fun arr(method: String, path: String, token: String? = null) = JSONArray(call(method, path, token))

    /**
     * Form encoding: a space becomes "+" and reserved signs become percent escapes, so "a b&c" is
     * sent as "a+b%26c".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Does the blocking I/O on Dispatchers.IO, so suspending callers on the main thread are not
     * blocked. Returns the answer as UTF-8 text, or throws for any status outside 200..299.
     */
    private suspend fun call(method: String, path: String, token: String? = null, body: JSONObject? = null): String =
        withContext(Dispatchers.IO) {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                // Connecting may take up to 15 s and each read up to 30 s; after that the timeout
                // exception leaves call uncaught.
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.setRequestProperty("Accept", "application/json")
                // With a null token no Authorization header is set at all.
                token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                // Output is enabled only when there is a body, and the body must be fully written
                // before responseCode is read.
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                // Reading responseCode sends the request and waits for the status line.
                val status = connection.responseCode
                // On failure HttpURLConnection gives the body through errorStream, which may be
                // null.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                // A null stream turns into an empty string, so the error path below always has
                // text to parse.
                val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                if (status !in 200..299) {
                    // When the error text has no message that ApiJson can read, the message falls
                    // back to one that shows the status, for example 502.
                    throw ApiException(status, ApiJson.errorMessage(text) ?: "Ошибка сервера (HTTP $status)")
                }
                text
            } finally {
                // Runs on success and on every throw, so no connection is left open.
                connection.disconnect()
            }
        }
}
