/*
 * Renders the ingredient and dish reference screens. Each screen keeps a search text and a
 * pending-delete target in remembered state, and shows one of two things: the editor for the draft
 * held in DiaOneUiState, or a filtered table that scrolls sideways. User actions never change the
 * lists here. They go out through the onOpen, onSave, onClose, onDelete and onRefresh callbacks,
 * and the screen redraws from the next state. FoodShell supplies the title row, back handling and
 * error line, and FoodList supplies the search field, buttons and table. The editors keep typed
 * values as strings and parse and check them only when deciding whether Save is allowed.
 */
package ru.melraren.diaone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.melraren.diaone.data.DishDraft
import ru.melraren.diaone.data.DishIngredientDraft
import ru.melraren.diaone.data.DishSummary
import ru.melraren.diaone.data.IngredientDraft
import ru.melraren.diaone.data.IngredientItem
import ru.melraren.diaone.data.MeasureUnitOption
import ru.melraren.diaone.data.calculateDishNutrition
import ru.melraren.diaone.ui.DiaOneAppLabels as L

// The ingredients and dishes screens: search by name, the table, the editor and the
// delete confirmation. The rows are IngredientsItemContent and DishesItemContent (they take
// the composer themselves), as the body of an `items(list) { … }` without a key, so the key
// mappers are not built.

@Composable
internal fun IngredientsScreen(
    state: DiaOneUiState, onBack: () -> Unit, onRefresh: () -> Unit, onOpen: (IngredientItem?) -> Unit,
    onSave: (IngredientDraft) -> Unit, onClose: () -> Unit, onDelete: (Long) -> Unit,
) {
    // The query and the delete target are remembered here rather than kept in DiaOneUiState. They
    // survive the editor opening and closing, because this function stays composed meanwhile, but
    // they are lost when the screen leaves composition.
    val query = remember { mutableStateOf("") }
    // Handed both to the row builder and to ConfirmDelete; while it is non-null, the confirmation
    // dialog below is shown.
    val deleteTarget = remember { mutableStateOf<IngredientItem?>(null) }
    FoodShell(L.ingredientsTitle, L.ingredientsBackButton, onBack, state.ingredientsError) {
        val editor = state.ingredientEditor
        // An open editor replaces the search field, the buttons and the table; the remembered
        // query shows again once the editor closes.
        if (editor != null) {
            IngredientEditor(editor, state.measureUnits, state.ingredientBusy, onSave, onClose)
        } else {
            // An empty or all-space query trims to "", which every name contains, so all items
            // show. A query of "  сыр " matches "Сыр твёрдый" regardless of case. The filter runs
            // again on each recomposition.
            val shown = state.ingredients.filter { it.name.contains(query.value.trim(), ignoreCase = true) }
            // "ingredients" becomes the prefix of the search, add, refresh and table test tags,
            // and 780 is the table width in dp.
            FoodList(L.ingredientSearchLabel, query, L.ingredientAddButton, { onOpen(null) }, L.ingredientsRefreshButton, onRefresh, "ingredients", 780) {
                item(content = L.ingredientHeaderItem)
                val row = IngredientsItemContent(shown, onOpen, deleteTarget)
                // The key is null, so rows are tracked by position. The content type is looked up
                // in shown by index. Each item calls row with its scope, its index and the current
                // composer.
                items(shown.size, null, IngredientsItemContentTypeByIndex(IngredientsItemsNoContentType, shown)) { row(this, it, currentComposer, 0) }
                // The loading row is appended after the existing rows, so the old items stay
                // visible while a refresh runs.
                if (state.ingredientsLoading) item(content = L.ingredientsLoadingItem)
            }
        }
    }
    // Composed after FoodShell, so the dialog sits over either the table or the editor. The item
    // captured here supplies the id that onDelete receives.
    deleteTarget.value?.let { item ->
        ConfirmDelete(L.ingredientDeleteTitle, L.ingredientDeleteConfirmButton, L.ingredientDeleteCancelButton, deleteTarget) { onDelete(item.id) }
    }
}

@Composable
internal fun DishesScreen(
    state: DiaOneUiState, onBack: () -> Unit, onRefresh: () -> Unit, onOpen: (Long?) -> Unit,
    onSave: (DishDraft) -> Unit, onClose: () -> Unit, onDelete: (Long) -> Unit,
) {
    // Same structure as IngredientsScreen, except that onOpen receives a dish id rather than an
    // item, and the editor gets the ingredient list to choose from.
    val query = remember { mutableStateOf("") }
    val deleteTarget = remember { mutableStateOf<DishSummary?>(null) }
    FoodShell(L.dishesTitle, L.dishesBackButton, onBack, state.dishesError) {
        val editor = state.dishEditor
        if (editor != null) {
            DishEditor(editor, state.ingredients, state.dishBusy, onSave, onClose)
        } else {
            val shown = state.dishes.filter { it.name.contains(query.value.trim(), ignoreCase = true) }
            FoodList(L.dishSearchLabel, query, L.dishAddButton, { onOpen(null) }, L.dishesRefreshButton, onRefresh, "dishes", 790) {
                item(content = L.dishHeaderItem)
                val row = DishesItemContent(shown, onOpen, deleteTarget)
                // DishesContentTypeDefault returns null for every item; it is handed to
                // DishesTypeMapper together with shown.
                items(shown.size, null, DishesTypeMapper(DishesContentTypeDefault, shown)) { row(this, it, currentComposer, 0) }
                if (state.dishesLoading) item(content = L.dishesLoadingItem)
            }
        }
    }
    deleteTarget.value?.let { dish ->
        ConfirmDelete(L.dishDeleteTitle, L.dishDeleteConfirmButton, L.dishDeleteCancelButton, deleteTarget) { onDelete(dish.id) }
    }
}

@Composable
private fun FoodShell(
    title: @Composable () -> Unit, back: @Composable RowScope.() -> Unit, onBack: () -> Unit, error: String?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The system back gesture calls the same onBack as the button. It does so even while an editor
    // is open, and nothing here closes the editor first.
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().padding(start = 16.dp, top = 42.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            // The title slot inherits a 26 sp black-weight style, so the label passed in gets that
            // look without setting it.
            ProvideTextStyle(TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Black), title)
            OutlinedButton(onBack, Modifier.testTag("back_to_diary"), content = back)
        }
        // Shown only when an error is present. It sits above the content, so it appears over both
        // the table and the editor.
        error?.let { Text(it, Modifier.testTag("food_error"), color = ErrorRed, fontSize = 12.sp) }
        content()
    }
}

@Composable
private fun ColumnScope.FoodList(
    searchLabel: @Composable () -> Unit, query: MutableState<String>, add: @Composable RowScope.() -> Unit, onAdd: () -> Unit,
    refresh: @Composable RowScope.() -> Unit, onRefresh: () -> Unit, tag: String, width: Int, rows: LazyListScope.() -> Unit,
) {
    // Writes straight into the caller's query state, which the caller's filter reads on the next
    // recomposition.
    EditorField(query.value, { query.value = it }, searchLabel, "${tag}_search")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onAdd, Modifier.testTag("${tag}_add"), content = add)
        OutlinedButton(onRefresh, Modifier.testTag("${tag}_refresh"), content = refresh)
    }
    // The table is wider than a phone: it scrolls sideways as a whole.
    Box(Modifier.weight(1f).testTag("${tag}_table").horizontalScroll(rememberScrollState())) {
        // A fixed width is required because horizontalScroll measures its child with unbounded
        // width. The Box's weight(1f) gives the table whatever height is left below the buttons.
        LazyColumn(Modifier.width(width.dp).testTag("${tag}_list"), content = rows)
    }
}

/**
 * Every way out clears target first: a tap outside, Cancel, or Confirm, which then calls
 * onConfirm. Callers show this dialog only while target is non-null, so clearing it closes the
 * dialog.
 */
@Composable
private fun <T> ConfirmDelete(
    title: @Composable () -> Unit, confirm: @Composable RowScope.() -> Unit, cancel: @Composable RowScope.() -> Unit,
    target: MutableState<T?>, onConfirm: () -> Unit,
) = AlertDialog(
    { target.value = null },
    { TextButton({ target.value = null; onConfirm() }, Modifier.testTag("confirm_delete"), content = confirm) },
    dismissButton = { TextButton({ target.value = null }, content = cancel) },
    title = title,
)

/**
 * Background is applied before padding, so the 12 dp inset stays inside the rounded panel. Padding
 * comes after verticalScroll, so it scrolls along with the fields.
 */
@Composable
private fun EditorPanel(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().background(panel, RoundedCornerShape(14.dp)).verticalScroll(rememberScrollState()).padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp), content = content,
)

/**
 * number only switches the keyboard to decimal. Any text can still be typed, and the editors
 * reject bad values by parsing them later.
 */
@Composable
private fun EditorField(value: String, onChange: (String) -> Unit, label: @Composable () -> Unit, tag: String, number: Boolean = false, modifier: Modifier = Modifier.fillMaxWidth()) =
    OutlinedTextField(
        value, onChange, modifier.testTag(tag), label = label, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text),
    )

/**
 * While busy, the button is disabled and its label becomes a spinner, so a second tap cannot
 * submit again until the state clears busy.
 */
@Composable
private fun EditorButtons(busy: Boolean, canSave: Boolean, tag: String, onSave: () -> Unit, onClose: () -> Unit, cancel: @Composable RowScope.() -> Unit) =
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onSave, Modifier.testTag("${tag}_save"), enabled = canSave && !busy) {
            if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else L.editorSaveButton(this)
        }
        OutlinedButton(onClose, Modifier.testTag("${tag}_cancel"), content = cancel)
    }

/** A typed amount: blank is zero, a comma is a decimal point; null when it is no number. */
private fun amount(text: String) = text.trim().replace(',', '.').let { if (it.isEmpty()) 0.0 else it.toDoubleOrNull() }

/**
 * The inverse of amount for display: 0.0 gives an empty field, 100.0 gives "100", and 12.5 gives
 * "12.5". Feeding "" back into amount returns 0.0.
 */
private fun amountText(value: Double) = when {
    value == 0.0 -> ""
    value % 1.0 == 0.0 -> value.toLong().toString()
    else -> value.toString()
}

@Composable
private fun IngredientEditor(
    draft: IngredientDraft, units: List<MeasureUnitOption>, busy: Boolean, onSave: (IngredientDraft) -> Unit, onClose: () -> Unit,
) = EditorPanel {
    // These states are keyed on draft, so a new draft resets every field. unitsOpen is not keyed
    // and keeps its value.
    var name by remember(draft) { mutableStateOf(draft.name) }
    // Index 0, 1, 2 means proteins, fats, carbohydrates. The label list below and the
    // IngredientDraft call at save use this same order.
    val parts = remember(draft) { listOf(draft.proteins, draft.fats, draft.carbohydrates).map { mutableStateOf(amountText(it)) } }
    // GI starts as plain text, so a zero shows as "0", unlike the macro fields, which show zero as
    // blank.
    var gi by remember(draft) { mutableStateOf(draft.gi.toString()) }
    var unitId by remember(draft) { mutableStateOf(draft.measureUnitId) }
    var unitsOpen by remember { mutableStateOf(false) }
    EditorField(name, { name = it }, L.ingredientNameLabel, "ingredient_name")
    listOf("Белки, г" to "proteins", "Жиры, г" to "fats", "Углеводы, г" to "carbohydrates").forEachIndexed { i, (label, key) ->
        EditorField(parts[i].value, { parts[i].value = it }, { Text(label) }, "ingredient_$key", number = true)
    }
    EditorField(gi, { gi = it }, { Text("ГИ") }, "ingredient_gi", number = true)
    Box {
        OutlinedButton({ unitsOpen = true }, Modifier.testTag("ingredient_unit")) {
            // A unitId that is missing from units, or an empty units list, shows "—". The unit is
            // never checked before Save.
            Text("Ед. изм.: ${units.firstOrNull { it.id == unitId }?.name ?: "—"}")
        }
        DropdownMenu(unitsOpen, { unitsOpen = false }) {
            units.forEach { unit -> DropdownMenuItem({ Text(unit.name) }, { unitId = unit.id; unitsOpen = false }) }
        }
    }
    // Parsed on every recomposition. A blank macro field reads as 0.0, while a blank or fractional
    // GI such as "55.5" fails toIntOrNull and keeps Save disabled.
    val values = parts.map { amount(it.value) }
    val giValue = gi.trim().toIntOrNull()
    EditorButtons(busy, name.isNotBlank() && values.all { it != null } && giValue != null, "ingredient", {
        // The !! operators hold because this lambda runs only from the Save button. That button is
        // enabled only when every value and giValue are non-null. The name is trimmed here.
        onSave(IngredientDraft(draft.id, name.trim(), values[0]!!, values[1]!!, values[2]!!, giValue!!, unitId))
    }, onClose, L.ingredientEditorCancelButton)
}

@Composable
private fun DishEditor(draft: DishDraft, ingredients: List<IngredientItem>, busy: Boolean, onSave: (DishDraft) -> Unit, onClose: () -> Unit) = EditorPanel {
    var name by remember(draft) { mutableStateOf(draft.name) }
    // A snapshot state list, so add, removeAt and set each trigger recomposition. Weights are kept
    // as text, with zero shown as blank.
    val parts = remember(draft) { draft.ingredients.map { DishIngredientInput(it.ingredientId, amountText(it.weight)) }.toMutableStateList() }
    var search by remember(draft) { mutableStateOf("") }
    EditorField(name, { name = it }, L.dishNameLabel, "dish_name")
    EditorField(search, { search = it }, L.dishIngredientSearchLabel, "dish_ingredient_search")
    if (search.isNotBlank()) {
        // Only ingredients not already in parts are offered, so no ingredient can appear twice.
        // Picking one adds it with a blank weight and clears search, which hides the choices.
        ingredients.filter { item -> item.name.contains(search.trim(), ignoreCase = true) && parts.none { it.ingredientId == item.id } }.forEach { item ->
            TextButton({ parts.add(DishIngredientInput(item.id, "")); search = "" }, Modifier.fillMaxWidth().testTag("dish_choice")) {
                Text(item.name, Modifier.weight(1f), color = textPrimary)
                Text("${twoDecimals(item.xe)} ХЕ/100г", color = yellow, fontSize = 10.sp)
            }
        }
    }
    parts.forEachIndexed { i, part ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(ingredients.firstOrNull { it.id == part.ingredientId }?.name ?: "—", Modifier.weight(1f), color = textPrimary, fontSize = 13.sp)
            // The whole element is replaced with a copy, because the state list observes set and
            // not changes inside an element. The tags are built from the index, so they shift
            // after a removal.
            EditorField(part.weight, { parts[i] = part.copy(weight = it) }, L.dishIngredientWeightLabel, "dish_weight_$i", true, Modifier.width(110.dp))
            TextButton({ parts.removeAt(i) }, Modifier.testTag("dish_remove_$i"), content = L.dishIngredientRemoveButton)
        }
    }
    // Unlike the ingredient editor, an unreadable weight does not block Save; it becomes 0.0.
    // "abc" and "" give 0.0, and "1,5" gives 1.5.
    val amounts = parts.map { DishIngredientDraft(it.ingredientId, amount(it.weight) ?: 0.0) }
    // The preview is recomputed from the current ingredients and these amounts on each
    // recomposition. A null gramsPerXe shows "—", and a zero total weight shows "0".
    val preview = calculateDishNutrition(ingredients, amounts)
    Text(
        "На 100 г: ${preview.calories.toLong()} ккал · Б ${oneDecimal(preview.proteins)} · Ж ${oneDecimal(preview.fats)} · " +
            "У ${oneDecimal(preview.carbohydrates)} · ХЕ ${twoDecimals(preview.xe)} · г на ХЕ ${preview.gramsPerXe?.let(::oneDecimal) ?: "—"}" +
            " (вес ${amountText(preview.totalWeight).ifEmpty { "0" }} г)",
        Modifier.testTag("dish_preview"), color = yellow, fontSize = 12.sp,
    )
    // Save needs only a name and at least one ingredient. The saved amounts are the same list the
    // preview used, zero weights included.
    EditorButtons(busy, name.isNotBlank() && parts.isNotEmpty(), "dish", { onSave(DishDraft(draft.id, name.trim(), amounts)) }, onClose, L.dishEditorCancelButton)
}
