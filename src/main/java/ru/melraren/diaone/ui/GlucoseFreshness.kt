/*
 * Sorts the age of the latest glucose reading into a freshness level with a Russian status
 * message. glucoseFreshness converts the millisecond gap to whole minutes. It picks FRESH up to
 * 10, DELAYED up to 20 and STALE beyond that. A missing or non-positive timestamp yields UNKNOWN
 * with a null age.
 */
package ru.melraren.diaone.ui

data class GlucoseFreshness(
    val level: GlucoseFreshnessLevel,
    val ageMinutes: Long?,
    val message: String,
)

fun glucoseFreshness(latestMillis: Long?, nowMillis: Long): GlucoseFreshness {
    if (latestMillis == null || latestMillis <= 0L) {
        return GlucoseFreshness(
            level = GlucoseFreshnessLevel.UNKNOWN,
            ageMinutes = null,
            message = "Время измерения неизвестно",
        )
    }
    /**
     * Integer division truncates, so 10 min 59 s gives 10 and stays FRESH. A timestamp later than
     * nowMillis clamps to 0.
     */
    val ageMinutes = maxOf(0L, (nowMillis - latestMillis) / 60_000L)
    val level = when {
        ageMinutes <= 10L -> GlucoseFreshnessLevel.FRESH
        ageMinutes <= 20L -> GlucoseFreshnessLevel.DELAYED
        else -> GlucoseFreshnessLevel.STALE
    }
    val message = when (level) {
        GlucoseFreshnessLevel.FRESH -> if (ageMinutes == 0L) {
            "Показание только что"
        } else {
            "Показание $ageMinutes мин назад"
        }
        GlucoseFreshnessLevel.DELAYED -> "Задержка данных: $ageMinutes мин"
        GlucoseFreshnessLevel.STALE -> "Данные устарели: $ageMinutes мин"
        GlucoseFreshnessLevel.UNKNOWN -> error("unreachable")
    }
    return GlucoseFreshness(level, ageMinutes, message)
}
