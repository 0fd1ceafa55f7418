/*
 * Renders one diabetes statistics period as a lazy-list item. invoke picks the period by index and
 * derives two flags from the shared UI state: whether this period is refreshing and whether any
 * refresh may start. It passes both, with a remembered refresh callback, to DiabetesStatsCard. The
 * composer can skip the whole item when scope and index are unchanged.
 */
package ru.melraren.diaone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import ru.melraren.diaone.data.DiabetesStatsPeriod

/**
 * Used to wrap user items lambda in a lambda with an extra `index` parameter
 */
class DiabetesStatsItemContent(
    private val items: List<DiabetesStatsPeriod>,
    private val state: DiaOneUiState,
    private val onRefresh: (Int) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // dirty starts from the caller's change bits, and the checks below fill in bits only where
        // the caller left a field at zero (unknown).
        var dirty = changed
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // The body runs unless dirty reports the arguments as unchanged and the composer allows
        // skipping; skipToGroupEnd then keeps the previous output.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // index comes from the lazy list and must lie within items, otherwise the lookup
            // throws.
            val period = items[index]
            composer.startReplaceGroup(-1739803321)
            sourceInformation(composer, "CN(period)*1474@70991L26,1470@70708L340:DiaOneApp.kt#r4bymj")
            // With statsRefreshingDays = 7, only the 7-day card shows as refreshing and every card
            // has canRefresh false. Only null enables refresh, so one refresh runs at a time.
            val isRefreshing = state.statsRefreshingDays == period.days
            val canRefresh = state.statsRefreshingDays == null
            sourceInformationMarkerStart(composer, -194661278, "CC(remember):DiaOneApp.kt#9igjgp")
            // The remembered action is rebuilt when onRefresh or period differs from the last
            // composition, or when the slot is still Empty.
            val invalid =
                composer.changed(onRefresh) or composer.changed(period)
            val value = composer.rememberedValue()
            val onRefreshClick = (if (invalid || value === Composer.Companion.Empty) {
                val action = DiabetesStatsRefreshAction(onRefresh, period)
                composer.updateRememberedValue(action)
                action
            } else {
                value
            }) as () -> Unit
            sourceInformationMarkerEnd(composer)
            (@Composable { DiabetesStatsCard(period, isRefreshing, canRefresh, onRefreshClick) } as (Composer, Int) -> Unit)(composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
