// Stand-in for the app's server: in-memory accounts and tokens, per-user records, one CGM reading
// feed (standing in for the CGM cloud) and plain computations from those records where the real
// server runs its models: forecast, statistics, model training, meal analysis and dose estimate.
package ru.melraren.diaone.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.round
import kotlin.math.sqrt
import ru.melraren.diaone.BuildConfig

class StubError(val status: Int, message: String) : Exception(message)

class User(val name: String, val passwordHash: String) {
    val ingredients = linkedMapOf<Long, Ingredient>()
    val dishes = linkedMapOf<Long, Dish>()
    val meals = linkedMapOf<Long, DiaryEdit>()
    val insulin = linkedMapOf<Long, InsulinEdit>()
    val tickets = linkedMapOf<Long, Ticket>()
    var cgmSource = "medtrum"
    var medtrumLogin = ""
    var medtrumPassword = ""
    var libreLogin = ""
    var librePassword = ""
    var libreRegion = "EU"
    var timezone: String = ZoneId.systemDefault().id
    var targetGlucose = 6.0
    var recommendations = true
    var lateCorrection = false
    var confirmedAt: String? = null
    val manualUk = mutableMapOf<String, Double>()
    var analysis: Analysis? = null
    var model: Model? = null
    var trainJob: Job? = null
    var analysisJob: Job? = null
    var changedAt = 0L
    val stats = mutableMapOf<Int, Stats?>()
    val zone: ZoneId get() = ZoneId.of(timezone)
}

/** A dose period of the day: hours [start, end), wrapping past midnight when start > end. */
class Period(val key: String, val label: String, val start: Int, val end: Int) {
    fun has(hour: Int) = if (start < end) hour in start until end else hour >= start || hour < end
}

class StatsPart(val uk: Double?, val kchi: Double?, val analysis: String, val suggestedUk: Double?, val pauseAdvice: String)

class Session(val user: User, val access: String, val refresh: String, var accessUntil: Long, val refreshUntil: Long)

class Analysis(val run: RunInfo, val finishedMillis: Long, val profiles: List<IngredientProfile>, val uk: Map<String, Double>, val kchi: Double?)

class Model(val damping: Double, val savedAt: String, val trainingRows: Int, val validationRows: Int, val horizons: List<Horizon>)

/** A meal with what the readings and insulin records around it show. */
class Episode(
    val meal: DiaryEdit, val time: Long, val period: String, val xe: Double, val dose: Double,
    val before: Double?, val after1: Double?, val after2: Double?, val after3: Double?,
) {
    val usable get() = xe > 0 && dose > 0 && before != null && after2 != null
}

class StubStore {
    /** Test knobs: token lifetimes and how long a background job takes. */
    var accessTtlMillis = HOUR
    var refreshTtlMillis = 30 * DAY
    var jobMillis = 300L
    var downloadBase = ""

    private val readings = TreeMap<Long, Double>()
    private val users = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, Session>()
    private val refreshTokens = mutableMapOf<String, Session>()
    private val jobs = mutableMapOf<Long, Job>()
    private var nextId = 1L
    private val random = SecureRandom()
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-jobs").apply { isDaemon = true } }
    private var updateCode = BuildConfig.VERSION_CODE
    private var updateName = BuildConfig.VERSION_NAME
    private var updatePublished = iso(System.currentTimeMillis(), ZoneId.systemDefault())
    var apk: ByteArray = apkBytes()
        private set

    private fun newId() = nextId++
    private fun now() = System.currentTimeMillis()
    private fun apkBytes() = "DIA-1 $updateName ($updateCode)".toByteArray()

    fun shutdown() = executor.shutdownNow()

    // Stub-only feeds.

    @Synchronized
    fun addReading(timeMillis: Long, value: Double) {
        readings[timeMillis] = value
    }

    @Synchronized
    fun setUpdate(versionCode: Int, versionName: String): UpdateInfo {
        updateCode = versionCode
        updateName = versionName
        updatePublished = iso(now(), ZoneId.systemDefault())
        apk = apkBytes()
        return update
    }

    @Synchronized
    fun answerTicket(id: Long, reply: String) {
        val ticket = users.values.firstNotNullOfOrNull { it.tickets[id] } ?: throw StubError(404, "Обращение не найдено")
        ticket.adminReply = reply
        ticket.statusDisplay = "Есть ответ"
    }

    /** Makes every access token stale, so the next call needs the refresh token. */
    @Synchronized
    fun expireAccessTokens() = sessions.values.forEach { it.accessUntil = 0L }

    val update: UpdateInfo
        get() = UpdateInfo(updateCode, updateName, updatePublished, "$downloadBase/dia1-$updateName.apk", apk.size.toLong(), sha256(apk))

    // Accounts and tokens.

    fun register(username: String, password: String, confirm: String): SessionInfo {
        val name = username.trim()
        if (name.isEmpty() || password.isEmpty()) throw StubError(400, "Введите имя пользователя и пароль")
        if (!name.matches(Regex("[\\p{L}\\d._-]{3,32}"))) {
            throw StubError(400, "Имя пользователя: от 3 до 32 букв, цифр или знаков . _ -")
        }
        if (password.length < 6) throw StubError(400, "Пароль должен быть не короче 6 символов")
        if (password != confirm) throw StubError(400, "Пароли не совпадают")
        if (users.containsKey(name.lowercase())) throw StubError(409, "Пользователь с таким именем уже есть")
        val salt = token()
        val user = User(name, salt + ":" + sha256("$salt:$password".toByteArray()))
        users[name.lowercase()] = user
        return issue(user)
    }

    fun login(username: String, password: String): SessionInfo {
        val user = users[username.trim().lowercase()]
        val salt = user?.passwordHash?.substringBefore(':')
        if (user == null || user.passwordHash != salt + ":" + sha256("$salt:$password".toByteArray())) {
            throw StubError(401, "Неверное имя пользователя или пароль")
        }
        return issue(user)
    }

    fun refresh(refreshToken: String): SessionInfo {
        // A refresh token is spent by its first use, whatever the outcome.
        val session = refreshTokens.remove(refreshToken) ?: throw StubError(401, "Сессия истекла. Войдите снова.")
        sessions.remove(session.access)
        if (session.refreshUntil < now()) throw StubError(401, "Сессия истекла. Войдите снова.")
        return issue(session.user)
    }

    fun logout(access: String) {
        sessions.remove(access)?.let { refreshTokens.remove(it.refresh) }
    }

    fun user(access: String?): User {
        val session = access?.let(sessions::get) ?: throw StubError(401, "Требуется вход")
        if (session.accessUntil < now()) throw StubError(401, "Сессия истекла. Войдите снова.")
        return session.user
    }

    private fun issue(user: User): SessionInfo {
        val session = Session(user, token(), token(), now() + accessTtlMillis, now() + refreshTtlMillis)
        sessions[session.access] = session
        refreshTokens[session.refresh] = session
        return SessionInfo(session.access, session.refresh, iso(session.accessUntil), iso(session.refreshUntil), user.name)
    }

    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    // Glucose.

    fun sugar(user: User, from: String, to: String, percentileDays: Int?): Dashboard {
        val start = day(from).atStartOfDay(user.zone).toInstant().toEpochMilli()
        val end = day(to).plusDays(1).atStartOfDay(user.zone).toInstant().toEpochMilli() - 1
        val last = readings.lastEntry()
        val recent = last?.let { readings.subMap(it.key - 15 * MIN, true, it.key, true) }
        val rate = recent?.let(::slope) ?: 0.0
        val forecast = forecast(user)
        val snapshot = if (last == null) {
            Snapshot(null, "", "", null, "")
        } else {
            val arrow = when {
                rate >= 0.17 -> "↑↑"
                rate >= 0.11 -> "↑"
                rate >= 0.06 -> "↗"
                rate > -0.06 -> "→"
                rate > -0.11 -> "↘"
                rate > -0.17 -> "↓"
                else -> "↓↓"
            }
            val color = when {
                last.value < 3.9 || last.value > 10.0 -> "#FF5B6E"
                abs(rate) >= 0.11 -> "#FFC83D"
                else -> "#34E58B"
            }
            Snapshot(
                last.value, arrow, color, forecast.lastOrNull()?.value,
                DateTimeFormatter.ofPattern("dd.MM HH:mm").format(Instant.ofEpochMilli(last.key).atZone(user.zone)),
            )
        }
        val window = now() - (percentileDays ?: 14) * DAY
        val history = readings.tailMap(window).values
        val mean = history.average()
        val sd = sqrt(history.sumOf { (it - mean) * (it - mean) } / (history.size - 1).coerceAtLeast(1))
        val episodes = episodes(user).filter { it.time in start..end && it.xe > 0 }
        return Dashboard(
            snapshot = snapshot,
            sugar = readings.subMap(start, true, end, true).map { Point(it.key, it.value) },
            forecastPoints = forecast,
            insulin = user.insulin.values.map { InsulinPointInfo(at(user, it.date, it.time), it.dose, it.insulinType) }
                .filter { it.time in start..end },
            meals = episodes.map { MealPointInfo(it.time, it.xe, mealTypeName(it.meal.mealTypeId), foods(user, it.meal), speed(user, it.meal)) },
            p10 = percentiles(user, percentileDays, 0.10),
            p25 = percentiles(user, percentileDays, 0.25),
            p75 = percentiles(user, percentileDays, 0.75),
            p90 = percentiles(user, percentileDays, 0.90),
            cv = if (history.size < 2) null else r1(sd / mean * 100),
            gmi = if (history.isEmpty()) null else r1(3.31 + 0.02392 * mean * 18.016),
            rangeStart = start,
            rangeEnd = end,
        )
    }

    /** Straight-line extrapolation of the last half hour, damped by the trained model if there is one. */
    private fun forecast(user: User): List<Point> {
        val last = readings.lastEntry() ?: return emptyList()
        val recent = readings.subMap(last.key - 30 * MIN, true, last.key, true)
        if (recent.size < 2 || now() - last.key > 30 * MIN) return emptyList()
        val rate = slope(recent) * (user.model?.damping ?: 1.0)
        return (1..6).map { Point(last.key + it * 5 * MIN, r1((last.value + rate * it * 5).coerceIn(2.2, 22.2))) }
    }

    /** Quantile of each half hour of the day over the last days, placed on today's date. */
    private fun percentiles(user: User, days: Int?, q: Double): List<Point> {
        if (days == null) return emptyList()
        val today = LocalDate.now(user.zone)
        return readings.tailMap(now() - days * DAY).entries
            .groupBy { Instant.ofEpochMilli(it.key).atZone(user.zone).toLocalTime().toSecondOfDay() / 1800 }
            .filterValues { it.size >= 2 }.toSortedMap()
            .map { (slot, entries) ->
                val sorted = entries.map { it.value }.sorted()
                val position = q * (sorted.size - 1)
                val low = sorted[position.toInt()]
                val high = sorted[minOf(position.toInt() + 1, sorted.size - 1)]
                val time = today.atTime(LocalTime.ofSecondOfDay(slot * 1800L + 900)).atZone(user.zone).toInstant().toEpochMilli()
                Point(time, r1(low + (high - low) * (position - position.toInt())))
            }
    }

    fun capabilities(user: User): Capabilities {
        val days = readings.keys.map { Instant.ofEpochMilli(it).atZone(user.zone).toLocalDate() }.distinct().size
        val ready = days >= MIN_HISTORY_DAYS
        return Capabilities(readings.isNotEmpty(), ready, ready, ready && user.recommendations, days, MIN_HISTORY_DAYS, ready)
    }

    // Diary.

    fun diary(user: User, from: String, to: String): List<DiaryEntryInfo> {
        val start = day(from).atStartOfDay(user.zone).toInstant().toEpochMilli()
        val end = day(to).plusDays(1).atStartOfDay(user.zone).toInstant().toEpochMilli() - 1
        val meals = user.meals.values.map {
            DiaryEntryInfo(
                it.id!!, "meal", at(user, it.date, it.time), it.date, it.time, mealTypeName(it.mealTypeId), it.sugar, null,
                r2(carbs(user, it) / 12), names(it.dishes) { id -> user.dishes[id]?.name }, names(it.ingredients) { id -> user.ingredients[id]?.name },
            )
        }
        val insulin = user.insulin.values.map {
            DiaryEntryInfo(it.id!!, "insulin", at(user, it.date, it.time), it.date, it.time, "", null, it.dose, null, "", "")
        }
        return (meals + insulin).filter { it.timeMillis in start..end }.sortedByDescending { it.timeMillis }
    }

    fun formData(user: User) = FormData(
        MEAL_TYPES,
        user.dishes.values.map { dish ->
            val carbs = nutrition(user, dish.ingredients)[3]
            FoodInfo(dish.id, dish.name, r1(carbs), r2(carbs / 12))
        },
        user.ingredients.values.map { FoodInfo(it.id, it.name, it.carbohydrates, r2(it.carbohydrates / 12)) },
    )

    fun saveMeal(user: User, meal: DiaryEdit): Long {
        val time = LocalTime.parse(meal.time).format(DateTimeFormatter.ofPattern("HH:mm"))
        at(user, meal.date, time)
        if (MEAL_TYPES.none { it.id == meal.mealTypeId }) throw StubError(400, "Выберите приём пищи")
        if (meal.ingredients.isEmpty() && meal.dishes.isEmpty() && meal.sugar == null) {
            throw StubError(400, "Добавьте продукты, блюда или сахар")
        }
        if (meal.sugar != null && meal.sugar !in 1.0..40.0) throw StubError(400, "Сахар должен быть от 1 до 40 ммоль/л")
        carbs(user, meal)
        val id = meal.id?.also { if (it !in user.meals) throw StubError(404, "Запись не найдена") } ?: newId()
        user.meals[id] = meal.copy(id = id, time = time)
        user.changedAt = now()
        return id
    }

    fun deleteRecord(user: User, records: MutableMap<Long, *>, id: Long) {
        records.remove(id) ?: throw StubError(404, "Запись не найдена")
        user.changedAt = now()
    }

    fun saveInsulin(user: User, record: InsulinEdit): Long {
        val time = LocalTime.parse(record.time).format(DateTimeFormatter.ofPattern("HH:mm"))
        at(user, record.date, time)
        if (record.dose <= 0 || record.dose > 100) throw StubError(400, "Доза должна быть больше 0 и не больше 100 ед.")
        if (record.insulinType <= 0) throw StubError(400, "Выберите тип инсулина")
        val id = record.id?.also { if (it !in user.insulin) throw StubError(404, "Запись не найдена") } ?: newId()
        user.insulin[id] = record.copy(id = id, time = time)
        user.changedAt = now()
        return id
    }

    // Food reference lists.

    fun ingredients(user: User) = user.ingredients.values.sortedBy { it.name.lowercase() }.map {
        IngredientInfo(
            it.id, it.name, it.proteins, it.fats, it.carbohydrates, it.gi, it.measureUnitId, unitName(it.measureUnitId),
            r2(it.carbohydrates / 12), if (it.carbohydrates > 0) r1(1200 / it.carbohydrates) else null,
        )
    }

    fun saveIngredient(user: User, item: Ingredient): Long {
        val name = item.name.trim()
        if (name.isEmpty()) throw StubError(400, "Введите название продукта")
        val parts = listOf(item.proteins, item.fats, item.carbohydrates)
        if (parts.any { it < 0 } || parts.sum() > 100) throw StubError(400, "Белки, жиры и углеводы: от 0 до 100 г на 100 г в сумме")
        if (item.gi !in 0..100) throw StubError(400, "Гликемический индекс должен быть от 0 до 100")
        if (UNITS.none { it.id == item.measureUnitId }) throw StubError(400, "Выберите единицу измерения")
        if (user.ingredients.values.any { it.id != item.id && it.name.equals(name, ignoreCase = true) }) {
            throw StubError(409, "Продукт с таким названием уже есть")
        }
        val id = item.id.takeIf { it > 0 }?.also { if (it !in user.ingredients) throw StubError(404, "Продукт не найден") } ?: newId()
        user.ingredients[id] = item.copy(id = id, name = name)
        return id
    }

    fun deleteIngredient(user: User, id: Long) {
        user.dishes.values.firstOrNull { dish -> dish.ingredients.any { it.ingredientId == id } }?.let {
            throw StubError(409, "Продукт входит в блюдо «${it.name}»")
        }
        if (user.meals.values.any { meal -> meal.ingredients.any { it.id == id } }) throw StubError(409, "Продукт есть в записях дневника")
        user.ingredients.remove(id) ?: throw StubError(404, "Продукт не найден")
    }

    fun dishes(user: User) = user.dishes.values.sortedBy { it.name.lowercase() }.map { dish ->
        val (weight, proteins, fats, carbs) = nutrition(user, dish.ingredients)
        val per100 = if (weight > 0) 100 / weight else 0.0
        val c = carbs * per100
        DishInfo(
            dish.id, dish.name, round(proteins * per100 * 4 + fats * per100 * 9 + c * 4), r1(proteins * per100), r1(fats * per100),
            r1(c), r2(c / 12), if (c > 0) r1(1200 / c) else null,
        )
    }

    fun saveDish(user: User, dish: Dish): Long {
        val name = dish.name.trim()
        if (name.isEmpty()) throw StubError(400, "Введите название блюда")
        if (dish.ingredients.isEmpty()) throw StubError(400, "Добавьте в блюдо хотя бы один продукт")
        if (dish.ingredients.any { it.weight <= 0 }) throw StubError(400, "Вес должен быть больше нуля")
        if (dish.ingredients.any { it.ingredientId !in user.ingredients }) throw StubError(400, "Продукт не найден")
        if (user.dishes.values.any { it.id != dish.id && it.name.equals(name, ignoreCase = true) }) {
            throw StubError(409, "Блюдо с таким названием уже есть")
        }
        val id = dish.id.takeIf { it > 0 }?.also { if (it !in user.dishes) throw StubError(404, "Блюдо не найдено") } ?: newId()
        user.dishes[id] = dish.copy(id = id, name = name)
        return id
    }

    fun deleteDish(user: User, id: Long) {
        if (user.meals.values.any { meal -> meal.dishes.any { it.id == id } }) throw StubError(409, "Блюдо есть в записях дневника")
        user.dishes.remove(id) ?: throw StubError(404, "Блюдо не найдено")
    }

    // Profile and support.

    fun profile(user: User) = Profile(
        user.name, user.cgmSource, user.medtrumLogin, user.medtrumPassword.isNotEmpty(), user.libreLogin,
        user.librePassword.isNotEmpty(), user.libreRegion, user.timezone, timezones(user),
    )

    fun saveProfile(
        user: User, cgmSource: String, medtrumLogin: String, medtrumPassword: String, clearMedtrum: Boolean,
        libreLogin: String, librePassword: String, clearLibre: Boolean, libreRegion: String, timezone: String,
    ) {
        if (cgmSource !in listOf("medtrum", "libre")) throw StubError(400, "Неизвестный источник CGM")
        if (libreRegion !in listOf("EU", "US", "AP")) throw StubError(400, "Неизвестный регион Libre")
        if (timezones(user).none { it.value == timezone }) throw StubError(400, "Неизвестный часовой пояс")
        user.cgmSource = cgmSource
        user.medtrumLogin = medtrumLogin.trim()
        user.libreLogin = libreLogin.trim()
        user.libreRegion = libreRegion
        user.timezone = timezone
        // An empty password keeps the saved one; the clear flag removes it.
        if (clearMedtrum) user.medtrumPassword = "" else if (medtrumPassword.isNotEmpty()) user.medtrumPassword = medtrumPassword
        if (clearLibre) user.librePassword = "" else if (librePassword.isNotEmpty()) user.librePassword = librePassword
    }

    private fun timezones(user: User) = (ZONES + ZoneId.systemDefault().id + user.timezone).distinct().map {
        TimezoneChoice(it, "$it (UTC${ZoneId.of(it).rules.getOffset(Instant.now()).id.replace("Z", "+00:00")})")
    }

    fun createTicket(user: User, category: String, subject: String, body: String): Ticket {
        if (category !in listOf("question", "bug", "access", "other")) throw StubError(400, "Выберите тему обращения")
        if (subject.isBlank() || body.isBlank()) throw StubError(400, "Заполните тему и сообщение")
        return Ticket(newId(), category, subject.trim(), body.trim()).also { user.tickets[it.id] = it }
    }

    // Statistics.

    fun statsPeriods(user: User) = listOf(7, 14, 21).map { days -> StatsPeriod(days, user.stats.getOrPut(days) { stats(user, days) }) }

    fun refreshStats(user: User, days: Int): Stats {
        if (days !in 1..90) throw StubError(400, "Период: от 1 до 90 дней")
        return (stats(user, days) ?: throw StubError(400, "Нет данных CGM за $days дней")).also { user.stats[days] = it }
    }

    private fun stats(user: User, days: Int): Stats? {
        val from = now() - days * DAY
        val values = readings.tailMap(from).values
        if (values.isEmpty()) return null
        val episodes = episodes(user).filter { it.time >= from && it.dose > 0 && it.xe > 0 }
        val kchi = kchi(user, from)
        fun part(period: String, word: String): StatsPart {
            val list = episodes.filter { it.period == period }
            val uk = if (list.isEmpty()) null else r2(list.sumOf { it.dose } / list.sumOf { it.xe })
            val usable = list.filter { it.usable }
            if (usable.size < 3) return StatsPart(uk, kchi, "", null, "")
            val rise = usable.map { it.after2!! - it.before!! }.average()
            val early = usable.mapNotNull { e -> e.after1?.let { it - e.before!! } }.average()
            val text = when {
                rise > 3 -> "После $word приёма пищи сахар через 2 часа выше в среднем на ${r1(rise)} ммоль/л: коэффициента не хватает."
                rise < -1 -> "После $word приёма пищи сахар через 2 часа ниже в среднем на ${r1(-rise)} ммоль/л: коэффициент завышен."
                else -> "После $word приёма пищи сахар через 2 часа близок к исходному: коэффициент подходит."
            }
            val pause = if (early > 4) "Сделайте паузу 15–20 минут между уколом и едой." else "Пауза между уколом и едой не нужна."
            return StatsPart(uk, kchi, text, adjustedUk(usable, kchi) ?: uk, pause)
        }
        val morning = part("morning", "утреннего")
        val evening = part("evening", "вечернего")
        fun share(test: (Double) -> Boolean) = r1(values.count(test) * 100.0 / values.size)
        return Stats(
            days, morning.uk, morning.kchi, morning.analysis, morning.suggestedUk, morning.pauseAdvice,
            evening.uk, evening.kchi, evening.analysis, evening.suggestedUk, evening.pauseAdvice,
            share { it in 3.9..10.0 }, share { it > 10.0 }, share { it < 3.9 }, iso(now(), user.zone),
        )
    }

    /** Sensitivity by the rule of 100: mmol/L that one unit lowers, from the mean daily total dose. */
    private fun kchi(user: User, from: Long = now() - 14 * DAY): Double? {
        val records = user.insulin.values.map { at(user, it.date, it.time) to it.dose }.filter { it.first >= from }
        val days = records.map { Instant.ofEpochMilli(it.first).atZone(user.zone).toLocalDate() }.distinct().size
        val daily = if (days == 0) 0.0 else records.sumOf { it.second } / days
        return if (daily > 0) r1(100 / daily) else null
    }

    /** Units per XE that would have brought sugar back to where it started two hours after the meal. */
    private fun adjustedUk(episodes: List<Episode>, kchi: Double?): Double? {
        val usable = episodes.filter { it.usable }
        if (usable.isEmpty()) return null
        val correction = if (kchi == null) 0.0 else usable.sumOf { (it.after2!! - it.before!!) / kchi }
        return r2(((usable.sumOf { it.dose } + correction) / usable.sumOf { it.xe }).coerceAtLeast(0.1))
    }

    private fun episodes(user: User): List<Episode> {
        val boluses = user.insulin.values.filter { it.insulinType == 1 }.map { at(user, it.date, it.time) to it.dose }
        return user.meals.values.map { meal ->
            val time = at(user, meal.date, meal.time)
            Episode(
                meal, time, period(LocalTime.parse(meal.time)), r2(carbs(user, meal) / 12),
                boluses.filter { abs(it.first - time) <= 30 * MIN }.sumOf { it.second },
                meal.sugar ?: near(time, 15 * MIN), near(time + HOUR), near(time + 2 * HOUR), near(time + 3 * HOUR),
            )
        }
    }

    // Forecast model.

    fun modelStatus(user: User) = user.model.let {
        ModelStatus(it != null, it?.savedAt, it?.trainingRows, it?.validationRows, it?.horizons.orEmpty(), user.trainJob)
    }

    fun train(user: User): JobRequest {
        user.trainJob?.takeIf { it.status == "running" }?.let { return JobRequest("Обучение уже выполняется", it) }
        val job = startJob(user, "model_training") { user.model = trainModel(user) }
        user.trainJob = job
        return JobRequest("Обучение модели запущено", job)
    }

    /** Fits the damping of the straight-line forecast on the older 80 % of the history and scores it on the rest. */
    private fun trainModel(user: User): Model {
        val horizons = listOf(15, 30, 60)
        val samples = readings.entries.mapNotNull { (time, value) ->
            val window = readings.subMap(time - 30 * MIN, true, time, true)
            if (window.size < 3) return@mapNotNull null
            val actual = horizons.map { near(time + it * MIN, 3 * MIN) }
            if (actual.all { it == null }) null else Triple(value, slope(window), actual)
        }
        if (samples.size < 20) throw StubError(400, "Недостаточно данных CGM для обучения модели")
        val split = samples.size * 4 / 5
        val training = samples.take(split)
        val validation = samples.drop(split)
        fun errors(rows: List<Triple<Double, Double, List<Double?>>>, damping: Double, index: Int) =
            rows.mapNotNull { (value, rate, actual) -> actual[index]?.let { value + damping * rate * horizons[index] - it } }
        val damping = (0..10).map { it / 10.0 }.minByOrNull { d -> horizons.indices.sumOf { i -> errors(training, d, i).sumOf(::abs) } }!!
        val quality = horizons.indices.map { i ->
            val model = errors(validation, damping, i)
            val naive = errors(validation, 0.0, i)
            val mae = model.map(::abs).average().takeUnless(Double::isNaN)
            val naiveMae = naive.map(::abs).average()
            Horizon(
                horizons[i], mae?.let(::r2), mae?.let { r2(sqrt(model.sumOf { e -> e * e } / model.size)) },
                mae?.takeIf { naiveMae > 0 }?.let { r1((naiveMae - it) / naiveMae * 100) },
            )
        }
        return Model(damping, iso(now(), user.zone), training.size, validation.size, quality)
    }

    // Meal analysis and dose estimate.

    fun mealAnalysis(user: User): MealAnalysis {
        val analysis = user.analysis
        val periods = PERIODS.map { period ->
            val manual = user.manualUk[period.key]
            val computed = analysis?.uk?.get(period.key)
            DosePeriod(
                period.key, period.label, "%02d:00".format(period.start), "%02d:00".format(period.end), manual ?: computed, analysis?.kchi,
                when { manual != null -> "manual"; computed != null -> "analysis"; else -> "none" },
            )
        }
        return MealAnalysis(
            analysis?.run?.copy(isStale = user.changedAt > analysis.finishedMillis),
            analysis?.profiles.orEmpty(),
            MealSettings(user.targetGlucose, user.recommendations, user.lateCorrection, user.confirmedAt, periods),
        )
    }

    fun saveMealSettings(user: User, target: Double, recommendations: Boolean, late: Boolean, clearManual: Boolean, manualUk: Map<String, Double>) {
        if (target !in 4.0..10.0) throw StubError(400, "Целевой сахар должен быть от 4 до 10 ммоль/л")
        if (manualUk.keys.any { key -> PERIODS.none { it.key == key } } || manualUk.values.any { it <= 0 || it > 10 }) {
            throw StubError(400, "Коэффициент должен быть больше 0 и не больше 10 ед./ХЕ")
        }
        user.targetGlucose = target
        user.recommendations = recommendations
        user.lateCorrection = late
        if (clearManual) user.manualUk.clear()
        user.manualUk.putAll(manualUk)
        user.confirmedAt = iso(now(), user.zone)
    }

    fun recalculateMealAnalysis(user: User): JobRequest {
        if (user.analysisJob?.status == "running") throw StubError(409, "Расчёт уже выполняется")
        val job = startJob(user, "meal_analysis") { user.analysis = analyse(user) }
        user.analysisJob = job
        return JobRequest("Пересчёт анализа еды запущен", job)
    }

    private fun analyse(user: User): Analysis {
        val episodes = episodes(user)
        val usable = episodes.filter { it.usable }
        val kchi = kchi(user)
        // Each ingredient of a usable meal, dishes opened up, sees the meal's rise per XE after 1 and 3 hours.
        val observations = usable.flatMap { e ->
            val ids = e.meal.ingredients.map { it.id } + e.meal.dishes.flatMap { d -> user.dishes[d.id]?.ingredients.orEmpty().map { it.ingredientId } }
            val early = e.after1?.let { (it - e.before!!) / e.xe }
            val late = e.after3?.let { (it - e.before!!) / e.xe }
            ids.distinct().mapNotNull { user.ingredients[it]?.name }.map { Triple(it, early, late) }
        }
        val meanEarly = observations.mapNotNull { it.second }.average()
        val profiles = observations.groupBy { it.first }.map { (name, list) ->
            val early = list.mapNotNull { it.second }.average().takeUnless(Double::isNaN)
            val late = list.mapNotNull { it.third }.average().takeUnless(Double::isNaN)
            val factor = if (early == null || !(meanEarly > 0)) 1.0 else (early / meanEarly).coerceIn(0.5, 2.0)
            val confidence = list.size / (list.size + 3.0)
            IngredientProfile(
                name, list.size, early?.let(::r2), late?.let(::r2), r2(factor), r2(confidence),
                when { confidence < 0.4 -> "низкая"; confidence < 0.7 -> "средняя"; else -> "высокая" },
            )
        }.sortedBy { it.name }
        val used = episodes.flatMap { e -> e.meal.ingredients.map { it.id } + e.meal.dishes.flatMap { d -> user.dishes[d.id]?.ingredients.orEmpty().map { it.ingredientId } } }
        val uk = PERIODS.mapNotNull { period -> adjustedUk(usable.filter { it.period == period.key }, kchi)?.let { period.key to it } }.toMap()
        val run = RunInfo("stub-1", iso(now(), user.zone), episodes.size, usable.size, used.distinct().size, profiles.size, false)
        return Analysis(run, now(), profiles, uk, kchi)
    }

    fun dose(user: User, data: DiaryEdit): DoseEstimate {
        if (!user.recommendations) return DoseEstimate("disabled", "Рекомендации по дозе выключены в настройках анализа еды.")
        val time = at(user, data.date, data.time)
        val xe = r2(carbs(user, data) / 12)
        if (xe <= 0) return DoseEstimate("no_carbs", "Добавьте продукты с углеводами, чтобы рассчитать дозу.", xe = xe)
        val period = PERIODS.first { it.key == period(LocalTime.parse(data.time)) }
        val uk = user.manualUk[period.key] ?: user.analysis?.uk?.get(period.key)
            ?: return DoseEstimate(
                "no_coefficient", "Нет коэффициента для периода «${period.label}»: пересчитайте анализ еды или задайте его вручную.", xe = xe,
            )
        val kchi = user.analysis?.kchi ?: kchi(user)
        val food = r1(xe * uk)
        val sugar = data.sugar ?: near(time, 15 * MIN)
        val correction = if (sugar != null && kchi != null && sugar > user.targetGlucose) r1((sugar - user.targetGlucose) / kchi) else 0.0
        val iob = r1(
            user.insulin.values.filter { it.insulinType == 1 }.sumOf {
                val age = time - at(user, it.date, it.time)
                if (age in 30 * MIN until 4 * HOUR) it.dose * (1 - age.toDouble() / (4 * HOUR)) else 0.0
            },
        )
        val afterIob = r1((correction - iob).coerceAtLeast(0.0))
        val similar = episodes(user).count { it.usable && it.period == period.key && abs(it.xe - xe) <= xe * 0.3 }
        val profiles = user.analysis?.profiles.orEmpty().associateBy { it.name }
        val mealProfiles = data.ingredients.mapNotNull { user.ingredients[it.id]?.name }.mapNotNull(profiles::get)
        val lateRise = mealProfiles.mapNotNull { it.lateEffect }.average().takeUnless(Double::isNaN)?.times(xe)
        val late = when {
            !user.lateCorrection -> null
            lateRise != null && lateRise > 1 && kchi != null -> LateCorrection(
                r1(lateRise / kchi), 120, LocalTime.parse(data.time).plusMinutes(120).format(DateTimeFormatter.ofPattern("HH:mm")),
                "Через 2 часа сахар может подняться на ${r1(lateRise)} ммоль/л: проверьте его и при необходимости подколите.",
            )
            else -> LateCorrection(null, null, null, "Поздняя подколка не понадобится.")
        }
        val shadow = if (mealProfiles.isEmpty()) null else r1(food * mealProfiles.map { it.doseFactor }.average()).let {
            ShadowDose(it, "По профилям продуктов: $it ед. на еду")
        }
        val initial = round((food + afterIob) * 2) / 2
        return DoseEstimate(
            "ok", "Рекомендуемая доза: $initial ед. на $xe ХЕ", UUID.randomUUID().toString(), food, initial, xe, uk, kchi,
            correction, afterIob, iob, similar, r2(similar / (similar + 3.0)),
            user.analysis.let { it == null || user.changedAt > it.finishedMillis }, late, shadow,
        )
    }

    // Jobs.

    fun job(user: User, id: Long) = jobs[id]?.takeIf { it.owner == user.name } ?: throw StubError(404, "Задача не найдена")

    private fun startJob(user: User, kind: String, work: () -> Unit): Job {
        val job = Job(newId(), kind, user.name)
        jobs[job.id] = job
        executor.schedule({
            synchronized(this) {
                try {
                    work()
                    job.status = "success"
                } catch (error: Exception) {
                    job.error = error.message ?: "Фоновая задача не выполнена"
                    job.status = "error"
                }
            }
        }, jobMillis, TimeUnit.MILLISECONDS)
        return job
    }

    // Helpers.

    private fun day(text: String): LocalDate = try {
        LocalDate.parse(text)
    } catch (_: Exception) {
        throw StubError(400, "Неверная дата")
    }

    private fun at(user: User, date: String, time: String): Long = try {
        LocalDateTime.of(LocalDate.parse(date), LocalTime.parse(time)).atZone(user.zone).toInstant().toEpochMilli()
    } catch (_: Exception) {
        throw StubError(400, "Неверная дата или время")
    }

    /** The reading closest to time, if one lies within tolerance. */
    private fun near(time: Long, tolerance: Long = 10 * MIN): Double? = listOfNotNull(readings.floorEntry(time), readings.ceilingEntry(time))
        .filter { abs(it.key - time) <= tolerance }.minByOrNull { abs(it.key - time) }?.value

    /** Least-squares slope in mmol/L per minute. */
    private fun slope(points: Map<Long, Double>): Double {
        if (points.size < 2) return 0.0
        val mx = points.keys.map { it / 60_000.0 }.average()
        val my = points.values.average()
        val sxx = points.keys.sumOf { (it / 60_000.0 - mx).let { d -> d * d } }
        return if (sxx == 0.0) 0.0 else points.entries.sumOf { (it.key / 60_000.0 - mx) * (it.value - my) } / sxx
    }

    /** Total weight, proteins, fats, carbohydrates (g) and carbohydrate-weighted GI sum of ingredient amounts. */
    private fun nutrition(user: User, parts: List<DishPart>): DoubleArray {
        val total = DoubleArray(5)
        parts.forEach { part ->
            val item = user.ingredients[part.ingredientId] ?: return@forEach
            if (part.weight <= 0) return@forEach
            val ratio = part.weight / 100
            total[0] += part.weight
            total[1] += item.proteins * ratio
            total[2] += item.fats * ratio
            total[3] += item.carbohydrates * ratio
            total[4] += item.carbohydrates * ratio * item.gi
        }
        return total
    }

    /** Carbohydrates and carbohydrate-weighted GI sum of a meal, refusing unknown foods. */
    private fun mealNutrition(user: User, meal: DiaryEdit): Pair<Double, Double> {
        if ((meal.ingredients + meal.dishes).any { it.weight <= 0 }) throw StubError(400, "Вес должен быть больше нуля")
        val parts = meal.ingredients.map {
            if (it.id !in user.ingredients) throw StubError(400, "Продукт не найден")
            DishPart(it.id, it.weight)
        } + meal.dishes.flatMap { amount ->
            val dish = user.dishes[amount.id] ?: throw StubError(400, "Блюдо не найдено")
            val weight = nutrition(user, dish.ingredients)[0]
            dish.ingredients.map { DishPart(it.ingredientId, if (weight > 0) it.weight * amount.weight / weight else 0.0) }
        }
        val total = nutrition(user, parts)
        return total[3] to total[4]
    }

    private fun carbs(user: User, meal: DiaryEdit) = mealNutrition(user, meal).first

    private fun speed(user: User, meal: DiaryEdit): String {
        val (carbs, giSum) = mealNutrition(user, meal)
        val gi = if (carbs > 0) giSum / carbs else return ""
        return when { gi >= 70 -> "быстрые углеводы"; gi >= 40 -> "средние углеводы"; else -> "медленные углеводы" }
    }

    private fun foods(user: User, meal: DiaryEdit) = listOf(
        names(meal.dishes) { user.dishes[it]?.name }, names(meal.ingredients) { user.ingredients[it]?.name },
    ).filter { it.isNotEmpty() }.joinToString(", ")

    private fun names(amounts: List<Amount>, name: (Long) -> String?) = amounts.mapNotNull { amount ->
        name(amount.id)?.let { "$it ${if (amount.weight % 1.0 == 0.0) amount.weight.toLong() else amount.weight} г" }
    }.joinToString(", ")

    private fun mealTypeName(id: Long) = MEAL_TYPES.firstOrNull { it.id == id }?.name.orEmpty()

    private fun unitName(id: Long) = UNITS.firstOrNull { it.id == id }?.name.orEmpty()

    private fun period(time: LocalTime) = PERIODS.first { it.has(time.hour) }.key

    companion object {
        const val MIN = 60_000L
        const val HOUR = 60 * MIN
        const val DAY = 24 * HOUR
        const val MIN_HISTORY_DAYS = 30
        val MEAL_TYPES = listOf(Named(1, "Завтрак"), Named(2, "Обед"), Named(3, "Ужин"), Named(4, "Перекус"))
        val UNITS = listOf(Named(1, "г"), Named(2, "мл"), Named(3, "шт"))

        val PERIODS = listOf(Period("morning", "Утро", 5, 11), Period("day", "День", 11, 17), Period("evening", "Вечер", 17, 23), Period("night", "Ночь", 23, 5))
        val ZONES = listOf(
            "Europe/Kaliningrad", "Europe/Moscow", "Europe/Samara", "Asia/Yekaterinburg", "Asia/Omsk", "Asia/Novosibirsk",
            "Asia/Krasnoyarsk", "Asia/Irkutsk", "Asia/Yakutsk", "Asia/Vladivostok", "Asia/Magadan", "Asia/Kamchatka", "UTC",
        )

        fun r1(value: Double) = round(value * 10) / 10
        fun r2(value: Double) = round(value * 100) / 100
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        fun iso(millis: Long, zone: ZoneId = ZoneId.of("UTC")): String =
            OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), zone).truncatedTo(ChronoUnit.SECONDS).toString()
    }
}
