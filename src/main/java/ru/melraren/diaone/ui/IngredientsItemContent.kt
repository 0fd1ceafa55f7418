/*
 * Composes one row of the ingredients lazy list: it looks up the IngredientItem at the given
 * index, builds remembered edit and delete callbacks, and passes them to IngredientRow. It follows
 * the Compose runtime calling convention: change flags for scope and index are worked out first,
 * the body is skipped when the composer says nothing needs to run, and tracing and
 * source-information markers bracket the work. The delete callback only stores the ingredient in
 * deleteTarget; acting on it is left to whoever reads that state.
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
import ru.melraren.diaone.data.IngredientItem

internal class IngredientsItemContent(
    private val items: List<IngredientItem>,
    private val onEdit: (IngredientItem) -> Unit,
    private val deleteTarget: MutableState<IngredientItem?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Dirty bits: scope in bits 1-2, index in bits 4-5
        var dirty = if ((changed and 6) == 0) {
            (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            changed
        }
        // The same check for index, with 32 for changed and 16 for unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // index comes from the lazy list and has to be within items; an out-of-range index
            // throws.
            val ingredient = items[index]
            // The two remembered slots in this group are read back by position, so the edit lambda
            // must stay before the delete lambda and the group must stay paired with
            // endReplaceGroup.
            composer.startReplaceGroup(-1888537595)
            sourceInformation(
                composer,
                "CN(item)*322@16244L16,323@16301L23,320@16151L200:DiaOneApp.kt#r4bymj"
            )

            sourceInformationMarkerStart(composer, 1740197542, "CC(remember):DiaOneApp.kt#9igjgp")
            // The edit lambda is rebuilt only when onEdit or ingredient changes. Otherwise
            // IngredientRow receives the same instance.
            val editChanged = composer.changed(onEdit) or composer.changed(ingredient)
            // rememberedValue gives Composer.Empty on the first composition, which is why the
            // lambda is also created in that case.
            var editRemembered = composer.rememberedValue()
            if (editChanged || editRemembered === Composer.Empty) {
                editRemembered = { onEdit(ingredient) }
                composer.updateRememberedValue(editRemembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onEditClick = editRemembered as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 1740199373, "CC(remember):DiaOneApp.kt#9igjgp")
            // Only ingredient is compared here, so a different deleteTarget with the same
            // ingredient keeps the old lambda.
            val deleteChanged = composer.changed(ingredient)
            var deleteRemembered = composer.rememberedValue()
            if (deleteChanged || deleteRemembered === Composer.Empty) {
                // Nothing is removed here; the ingredient is only written into deleteTarget.
                deleteRemembered = { deleteTarget.value = ingredient }
                composer.updateRememberedValue(deleteRemembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onDeleteClick = deleteRemembered as () -> Unit
            sourceInformationMarkerEnd(composer)

            (@Composable { IngredientRow(ingredient, onEditClick, onDeleteClick) } as (Composer, Int) -> Unit)(composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When the composer reports no need to run, the row from the last composition is kept.
            composer.skipToGroupEnd()
        }
    }
}
