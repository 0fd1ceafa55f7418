// Stand-in for the app's server (its JSON API under /api), which cannot be had here: HTTP routing
// and the wire protocol. The records and computations live in StubStore.kt. Stub-only calls under
// /stub feed CGM readings, set the offered update and answer support tickets.
package ru.melraren.diaone.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.reflect.Modifier
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubServer(private val requestedPort: Int = 0) {
    val store = StubStore()
    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): StubServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.executor = Executors.newFixedThreadPool(4) { Thread(it, "stub-server").apply { isDaemon = true } }
        http.start()
        server = http
        store.downloadBase = "$baseUrl/download"
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
        store.shutdown()
    }

    /** Stands in for the CGM cloud: every account reads this one sensor feed. */
    fun addReading(timeMillis: Long, value: Double) = store.addReading(timeMillis, value)

    /** Offers this version as the newest build; by default the installed one is offered. */
    fun setUpdate(versionCode: Int, versionName: String) = store.setUpdate(versionCode, versionName)

    /** The support team's answer to a ticket. */
    fun answerTicket(id: Long, reply: String) = store.answerTicket(id, reply)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/download/")) {
            val apk = store.apk
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.write(apk)
            return
        }
        val (status, result) = try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            200 to synchronized(store) { route(exchange.requestMethod, path, query, body, token) }
        } catch (error: StubError) {
            error.status to mapOf("error" to error.message)
        } catch (error: Exception) {
            400 to mapOf("error" to "Неверный запрос: ${error.message}")
        }
        val bytes = wire(result).toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(method: String, path: String, query: Map<String, String>, body: JSONObject, token: String?): Any? {
        val id = path.substringAfterLast('/').toLongOrNull() ?: 0L
        val key = "$method ${path.replace(Regex("/\\d+(?=/|$)"), "/#")}"
        val done = emptyMap<String, Any>()
        when (key) {
            "POST /api/auth/login" -> return store.login(body.getString("username"), body.getString("password"))
            "POST /api/auth/register" ->
                return store.register(body.getString("username"), body.getString("password"), body.getString("password_confirm"))
            "POST /api/auth/refresh" -> return store.refresh(body.getString("refresh_token"))
            "GET /api/app/update" -> return store.update
            "POST /stub/readings" -> {
                val items = body.optJSONArray("readings") ?: JSONArray().put(body)
                items.objects().forEach { store.addReading(it.getLong("time"), it.getDouble("value")) }
                return mapOf("count" to items.length())
            }
            "POST /stub/update" -> return store.setUpdate(body.getInt("version_code"), body.getString("version_name"))
            "POST /stub/tickets/#/reply" -> return store.answerTicket(path.split('/')[3].toLong(), body.getString("reply")).let { done }
        }
        val user = store.user(token)
        return when (key) {
            "POST /api/auth/logout" -> store.logout(token!!).let { done }
            "GET /api/sugar" -> store.sugar(user, query.getValue("from"), query.getValue("to"), query["percentile_days"]?.toInt())
            "GET /api/diary" -> store.diary(user, query.getValue("from"), query.getValue("to"))
            "GET /api/diary/form" -> store.formData(user)
            "GET /api/diary/#" -> user.meals[id] ?: throw StubError(404, "Запись не найдена")
            "POST /api/diary" -> mapOf("id" to store.saveMeal(user, body.diaryEdit()))
            "DELETE /api/diary/#" -> store.deleteRecord(user, user.meals, id).let { done }
            "POST /api/diary/dose" -> store.dose(user, body.diaryEdit())
            "GET /api/insulin/#" -> user.insulin[id] ?: throw StubError(404, "Запись не найдена")
            "POST /api/insulin" -> mapOf(
                "id" to store.saveInsulin(
                    user,
                    InsulinEdit(body.id(), body.getString("date"), body.getString("time"), body.getDouble("dose"), body.getInt("insulin_type")),
                ),
            )
            "DELETE /api/insulin/#" -> store.deleteRecord(user, user.insulin, id).let { done }
            "GET /api/stats" -> store.statsPeriods(user)
            "POST /api/stats/#" -> store.refreshStats(user, id.toInt())
            "GET /api/model" -> store.modelStatus(user)
            "POST /api/model/train" -> store.train(user)
            "GET /api/jobs/#" -> store.job(user, id)
            "GET /api/meal-analysis" -> store.mealAnalysis(user)
            "POST /api/meal-analysis/settings" -> {
                val manual = body.optJSONObject("manual_uk") ?: JSONObject()
                store.saveMealSettings(
                    user, body.getDouble("target_glucose"), body.getBoolean("recommendations_enabled"),
                    body.getBoolean("late_correction_enabled"), body.optBoolean("clear_manual_coefficients"),
                    manual.keys().asSequence().associateWith { manual.getDouble(it) },
                )
                done
            }
            "POST /api/meal-analysis/recalculate" -> store.recalculateMealAnalysis(user)
            "GET /api/profile" -> store.profile(user)
            "POST /api/profile" -> store.saveProfile(
                user, body.getString("cgm_source"), body.optString("medtrum_login"), body.optString("medtrum_password"),
                body.optBoolean("clear_medtrum_password"), body.optString("libre_login"), body.optString("libre_password"),
                body.optBoolean("clear_libre_password"), body.optString("libre_region"), body.getString("timezone"),
            ).let { done }
            "GET /api/ingredients" -> store.ingredients(user)
            "GET /api/measure-units" -> StubStore.UNITS
            "POST /api/ingredients" -> mapOf(
                "id" to store.saveIngredient(
                    user,
                    Ingredient(body.id() ?: 0, body.getString("name"), body.getDouble("proteins"), body.getDouble("fats"),
                        body.getDouble("carbohydrates"), body.getInt("gi"), body.getLong("measure_unit_id")),
                ),
            )
            "DELETE /api/ingredients/#" -> store.deleteIngredient(user, id).let { done }
            "GET /api/dishes" -> store.dishes(user)
            "GET /api/dishes/#" -> user.dishes[id] ?: throw StubError(404, "Блюдо не найдено")
            "POST /api/dishes" -> {
                val parts = body.getJSONArray("ingredients").objects().map { DishPart(it.getLong("ingredient_id"), it.getDouble("weight")) }
                mapOf("id" to store.saveDish(user, Dish(body.id() ?: 0, body.getString("name"), parts)))
            }
            "DELETE /api/dishes/#" -> store.deleteDish(user, id).let { done }
            "GET /api/support" -> user.tickets.values.reversed()
            "POST /api/support" -> store.createTicket(user, body.getString("category"), body.optString("subject"), body.optString("body"))
            "GET /api/capabilities" -> store.capabilities(user)
            else -> throw StubError(404, "Не найдено: $method $path")
        }
    }

    private fun JSONObject.id() = optLong("id").takeIf { it > 0 }

    private fun JSONObject.diaryEdit() = DiaryEdit(
        id(), getString("date"), getString("time"), getLong("meal_type_id"), if (isNull("sugar")) null else getDouble("sugar"),
        getJSONArray("ingredients").amounts(), getJSONArray("dishes").amounts(), optString("recommendation_id").takeIf { it.isNotBlank() },
    )

    private fun JSONArray.amounts() = objects().map { Amount(it.getLong("id"), it.getDouble("weight")) }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}

/**
 * Turns the protocol classes below into JSON: each field under its snake_case name, lists as
 * arrays, maps as objects. Transient fields stay on the server.
 */
internal fun wire(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is String, is Number, is Boolean -> value
    is Map<*, *> -> JSONObject().apply { value.forEach { (name, item) -> put(name.toString(), wire(item)) } }
    is Iterable<*> -> JSONArray().apply { value.forEach { put(wire(it)) } }
    else -> JSONObject().apply {
        value.javaClass.declaredFields
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .forEach { field ->
                field.isAccessible = true
                put(field.name.replace(Regex("([A-Z])")) { "_" + it.value.lowercase() }, wire(field.get(value)))
            }
    }
}

// The protocol: what goes over the wire, field by field.
data class SessionInfo(val accessToken: String, val refreshToken: String, val accessExpiresAt: String, val refreshExpiresAt: String, val username: String)
data class UpdateInfo(val versionCode: Int, val versionName: String, val publishedAt: String, val downloadUrl: String, val sizeBytes: Long, val sha256: String)
data class Snapshot(val current: Double?, val trendArrow: String, val trendColor: String, val forecast: Double?, val latestTime: String)
data class Point(val time: Long, val value: Double)
data class InsulinPointInfo(val time: Long, val amount: Double, val type: Int)
data class MealPointInfo(val time: Long, val xe: Double, val mealType: String, val dish: String, val speed: String)
data class Dashboard(
    val snapshot: Snapshot, val sugar: List<Point>, val forecastPoints: List<Point>, val insulin: List<InsulinPointInfo>,
    val meals: List<MealPointInfo>, val p10: List<Point>, val p25: List<Point>, val p75: List<Point>, val p90: List<Point>,
    val cv: Double?, val gmi: Double?, val rangeStart: Long, val rangeEnd: Long,
)
data class DiaryEntryInfo(
    val id: Long, val recordType: String, val timeMillis: Long, val date: String, val time: String, val mealType: String,
    val sugar: Double?, val insulin: Double?, val xe: Double?, val dishes: String, val ingredients: String,
)
data class Named(val id: Long, val name: String)
data class FoodInfo(val id: Long, val name: String, val carbohydrates: Double, val xePer100: Double)
data class FormData(val mealTypes: List<Named>, val dishes: List<FoodInfo>, val ingredients: List<FoodInfo>)
data class Amount(val id: Long, val weight: Double)
data class DiaryEdit(
    val id: Long?, val date: String, val time: String, val mealTypeId: Long, val sugar: Double?,
    val ingredients: List<Amount>, val dishes: List<Amount>, val recommendationId: String?,
)
data class InsulinEdit(val id: Long?, val date: String, val time: String, val dose: Double, val insulinType: Int)
data class Stats(
    val days: Int, val morningUk: Double?, val morningKchi: Double?, val morningAnalysis: String, val morningSuggestedUk: Double?,
    val morningPauseAdvice: String, val eveningUk: Double?, val eveningKchi: Double?, val eveningAnalysis: String,
    val eveningSuggestedUk: Double?, val eveningPauseAdvice: String, val timeInRange: Double, val timeAboveRange: Double,
    val timeBelowRange: Double, val calculatedAt: String,
)
data class StatsPeriod(val days: Int, val stats: Stats?)
class Job(val id: Long, val kind: String, @Transient val owner: String) {
    @Volatile var status = "running"
    @Volatile var error: String? = null
}
data class JobRequest(val message: String, val job: Job)
data class Horizon(val minutes: Int, val mae: Double?, val rmse: Double?, val improvement: Double?)
data class ModelStatus(
    val available: Boolean, val savedAt: String?, val trainingRows: Int?, val validationRows: Int?,
    val horizons: List<Horizon>, val job: Job?,
)
data class RunInfo(
    val algorithmVersion: String, val finishedAt: String?, val episodesTotal: Int, val episodesUsable: Int,
    val ingredientsTotal: Int, val ingredientsWithProfile: Int, val isStale: Boolean,
)
data class IngredientProfile(
    val name: String, val observationCount: Int, val earlyEffect: Double?, val lateEffect: Double?, val doseFactor: Double,
    val confidenceScore: Double, val confidenceLevel: String,
)
data class DosePeriod(val key: String, val label: String, val start: String, val end: String, val uk: Double?, val kchi: Double?, val source: String)
data class MealSettings(
    val targetGlucose: Double?, val recommendationsEnabled: Boolean, val lateCorrectionEnabled: Boolean, val confirmedAt: String?,
    val periods: List<DosePeriod>,
)
data class MealAnalysis(val run: RunInfo?, val ingredients: List<IngredientProfile>, val settings: MealSettings)
data class LateCorrection(val dose: Double?, val afterMinutes: Int?, val atTime: String?, val message: String)
data class ShadowDose(val dose: Double, val message: String)
data class DoseEstimate(
    val status: String, val message: String, val recommendationId: String? = null, val foodDose: Double? = null,
    val initialDose: Double? = null, val xe: Double? = null, val uk: Double? = null, val kchi: Double? = null,
    val correctionBeforeIob: Double? = null, val correctionAfterIob: Double? = null, val iob: Double? = null,
    val similarEpisodeCount: Int = 0, val confidence: Double = 0.0, val isStale: Boolean = false,
    val lateCorrection: LateCorrection? = null, val shadowCandidate: ShadowDose? = null,
)
data class TimezoneChoice(val value: String, val label: String)
data class Profile(
    val username: String, val cgmSource: String, val medtrumLogin: String, val medtrumPasswordSet: Boolean, val libreLogin: String,
    val librePasswordSet: Boolean, val libreRegion: String, val timezone: String, val timezones: List<TimezoneChoice>,
)
data class Ingredient(
    val id: Long, val name: String, val proteins: Double, val fats: Double, val carbohydrates: Double, val gi: Int,
    val measureUnitId: Long,
)
data class IngredientInfo(
    val id: Long, val name: String, val proteins: Double, val fats: Double, val carbohydrates: Double, val gi: Int,
    val measureUnitId: Long, val measureUnitName: String, val xe: Double, val gramsPerXe: Double?,
)
data class DishPart(val ingredientId: Long, val weight: Double)
data class Dish(val id: Long, val name: String, val ingredients: List<DishPart>)
data class DishInfo(
    val id: Long, val name: String, val calories: Double, val proteins: Double, val fats: Double, val carbohydrates: Double,
    val xe: Double, val gramsPerXe: Double?,
)
class Ticket(val id: Long, val category: String, val subject: String, val body: String) {
    var statusDisplay = "Открыто"
    var adminReply = ""
}
data class Capabilities(
    val sugarForecast: Boolean, val modelTraining: Boolean, val mealAnalysis: Boolean, val insulinRecommendations: Boolean,
    val historyDays: Int, val minimumHistoryDays: Int, val historyReady: Boolean,
)

/** Runs the stand-in alone: `PORT [READINGS_FILE]`, the file holding `time_millis,value` lines. */
fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8080).start()
    args.getOrNull(1)?.let { name ->
        File(name).readLines().filter { ',' in it }.forEach {
            server.addReading(it.substringBefore(',').trim().toLong(), it.substringAfter(',').trim().toDouble())
        }
    }
    println(server.baseUrl)
    Thread.currentThread().join()
}
