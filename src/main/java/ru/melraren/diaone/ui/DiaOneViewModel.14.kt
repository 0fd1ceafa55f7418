package ru.melraren.diaone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import ru.melraren.diaone.data.DiaryFormData

class DiaOneViewModel(application: Application) : AndroidViewModel(application) {

    // Picks the meal type whose name matches the time of day, else the first one, else 0.
    private fun defaultMealTypeId(formData: DiaryFormData, hour: Int): Long {
        // Ranges are inclusive, so hour 9 still gives breakfast, while hours 10, 12 or 22 fall to
        // the snack name.
        val mealName = when (hour) {
            in 7..9 -> "завтрак"
            in 13..14 -> "обед"
            in 18..19 -> "ужин"
            else -> "перекус"
        }

        // A case-insensitive substring test means the first type in list order containing the word
        // wins.
        return formData.mealTypes
            .firstOrNull { it.name.contains(mealName, ignoreCase = true) }
            ?.id
            ?: formData.mealTypes.firstOrNull()?.id
            ?: 0L
    }

    private companion object {
        /** Пробрасывает переданное исключение дальше без изменений. */
        private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException = throw thrown
    }
}
