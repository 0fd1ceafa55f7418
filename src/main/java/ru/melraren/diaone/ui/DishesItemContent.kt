/*
 * Renders one dish as a lazy-list item: invoke takes the dish at index, builds or reuses
 * remembered edit and delete callbacks, and hands them with the dish to DishRow. Edit calls onEdit
 * with the dish id. Delete only writes the dish into deleteTarget, so whatever reads that state
 * acts on the deletion. The composer can skip the item when scope and index are unchanged.
 */
package ru.melraren.diaone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import ru.melraren.diaone.data.DishSummary

/**
 * Used to wrap user items lambda in a lambda with an extra `index` parameter
 */
class DishesItemContent(
    private val items: List<DishSummary>,
    private val onEdit: (Long) -> Unit,
    private val deleteTarget: MutableState<DishSummary?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Bits the caller left at zero are filled in by asking the composer whether scope and
        // index changed.
        var dirty = changed
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // The body is skipped only when dirty reports the arguments as unchanged and the composer
        // allows it.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // index must lie within items, otherwise this throws.
            val dish = items[index]
            composer.startReplaceGroup(-1776482342)
            sourceInformation(composer, "CN(dish)*549@27024L19,549@27056L23,549@27001L79:DiaOneApp.kt#r4bymj")
            sourceInformationMarkerStart(composer, -1027136531, "CC(remember):DiaOneApp.kt#9igjgp")
            // The edit action is rebuilt when onEdit or the dish changes, or when nothing is
            // remembered yet.
            val editInvalid =
                composer.changed(onEdit) or composer.changed(dish)
            val editRemembered = composer.rememberedValue()
            val onEditClick = (if (editInvalid || editRemembered === Composer.Companion.Empty) {
                val action = DishEditAction(onEdit, dish)
                composer.updateRememberedValue(action)
                action
            } else {
                editRemembered
            }) as () -> Unit
            sourceInformationMarkerEnd(composer)
            // The two remembered slots are read in the same order on every composition, so the
            // edit and delete actions each stay in their own slot.
            sourceInformationMarkerStart(composer, -1027135503, "CC(remember):DiaOneApp.kt#9igjgp")
            // Only a change of dish rebuilds the delete action, and that action writes to the
            // deleteTarget captured when it was built.
            val deleteInvalid = composer.changed(dish)
            val deleteRemembered = composer.rememberedValue()
            val onDeleteClick = (if (deleteInvalid || deleteRemembered === Composer.Companion.Empty) {
                val action = DishDeleteAction(dish, deleteTarget)
                composer.updateRememberedValue(action)
                action
            } else {
                deleteRemembered
            }) as () -> Unit
            sourceInformationMarkerEnd(composer)
            (@Composable { DishRow(dish, onEditClick, onDeleteClick) } as (Composer, Int) -> Unit)(composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
