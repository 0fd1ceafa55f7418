/*
 * Builds the support screen's fixed composables once. Each one is wrapped by
 * composableLambdaInstance and cast to the composer-level function type its slot is compiled to:
 * (receiver, Composer, Int) or (Composer, Int). Buttons take RowScope and field labels take no
 * receiver. List placeholders take LazyItemScope, so they can be emitted as lazy list items.
 */
package ru.melraren.diaone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by SupportScreen.
object SupportScreenLabels {
    /**
     * The first argument is the key this lambda keeps across recompositions, so each entry needs
     * its own. Passing false means nothing is captured, so one shared instance serves every use.
     */
    internal val backToDiaryButton = composableLambdaInstance(
        -1060585274,
        false,
        @Composable fun RowScope.() {
            Text("← Дневник")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The cast gives the type the compiled call site expects, so if the lambda's receiver changes,
     * the cast type must change with it, or the value no longer fits its slot.
     */
    internal val webVersionButton = composableLambdaInstance(
        -301996246,
        false,
        @Composable fun RowScope.() {
            Text("Веб-версия diary.example")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val supportEmailButton = composableLambdaInstance(
        -1749460033,
        false,
        @Composable fun RowScope.() {
            Text("support@mail.example")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No receiver here, unlike the RowScope entries, so this fits slots that take a plain
     * composable.
     */
    internal val subjectLabel = composableLambdaInstance(
        336946539,
        false,
        @Composable { ->
            Text("Тема")
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Built the same way as subjectLabel, but for the message field.
     */
    internal val messageLabel = composableLambdaInstance(
        1739651156,
        false,
        @Composable { ->
            Text("Сообщение")
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Button content like the other RowScope entries, so it goes directly into a button's content
     * slot.
     */
    internal val refreshButton = composableLambdaInstance(
        -1578917436,
        false,
        @Composable fun RowScope.() {
            Text("Обновить")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The LazyItemScope receiver means this only fits item content inside a lazy list.
     */
    internal val loadingItem = composableLambdaInstance(
        -100990121,
        false,
        @Composable fun LazyItemScope.() {
            // An indeterminate spinner, since no progress value is passed.
            CircularProgressIndicator()
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val noTicketsItem = composableLambdaInstance(
        -1159855616,
        false,
        @Composable fun LazyItemScope.() {
            // The palette colour is read each time the item composes, not fixed when this object
            // is created.
            Text("Обращений пока нет.", color = activeDiaOnePalette.textMuted)
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>
}
