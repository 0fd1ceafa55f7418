/*
 * Drives the ingredients and dishes screens by taps and typed text, finding nodes by test tag or
 * visible text, and checks what each action leaves on screen. StandInRule is the outer rule, so
 * the signed-in account and its server exist before the compose rule launches MainActivity. A test
 * runs as open, then addIngredient or rowAction, then fill and save. Each helper waits for the
 * screen to settle before the next step, because loads, saves, deletes and searches take effect
 * asynchronously.
 */
package ru.melraren.diaone

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** The ingredients and dishes screens through MainActivity against the stand-in, signed in as "anna". */
@RunWith(AndroidJUnit4::class)
class FoodJobsTest {
    private val standIn = StandInRule(account = "anna")
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Order matters here: standIn is set up before the compose rule starts the activity, and it is
     * torn down after the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun ingredientsAreAddedEditedFoundAndDeletedAfterConfirming() {
        open(INGREDIENTS)
        addIngredient("Гречка", "12", "3", "62")
        addIngredient("Курица", "21", "8", "0")
        // A partial name is enough to single out the row, and this search text stays in the field
        // after the editor closes.
        rowAction("ingredients", "Греч", EDIT)
        fill("ingredient_name" to "Гречка ядрица", "ingredient_gi" to "40")
        compose.onNodeWithTag("ingredient_unit").performClick()
        compose.onNodeWithText("шт").performClick()
        save("ingredient")
        compose.onNodeWithText("Гречка ядрица").assertExists()
        compose.onNodeWithText("шт").assertExists()
        compose.onNodeWithText("40").assertExists()
        // The search field still holds the earlier text, so the other ingredient is filtered out
        // of the table.
        compose.onAllNodesWithText("Курица").assertCountEquals(0)
        // The lower-case search still finds the capitalised name.
        rowAction("ingredients", "кур", DELETE)
        // Cancelling the confirmation must leave the row in place; only confirm_delete removes it.
        compose.onNodeWithText(CANCEL).performClick()
        compose.onNodeWithText("Курица").assertExists()
        rowAction("ingredients", "кур", DELETE)
        compose.onNodeWithTag("confirm_delete").performClick()
        // The deletion reaches the table asynchronously, so the check polls instead of asserting
        // at once.
        compose.waitUntilTrue { compose.onAllNodesWithText("Курица").fetchSemanticsNodes().isEmpty() }
        // An empty search brings every row back.
        fill("ingredients_search" to "")
        compose.onNodeWithText("Гречка ядрица").assertExists()
    }

    @Test
    fun dishShowsPreviewAndSummaryUsedIngredientStaysAndDishIsDeleted() {
        open(INGREDIENTS)
        addIngredient("Рис", "7", "1", "78")
        addIngredient("Курица", "21", "8", "0")
        compose.onNodeWithTag("back_to_diary").performClick()
        open(DISHES)
        // The dishes list loads after the section opens, so its add button is awaited first.
        compose.waitForTag("dishes_add")
        compose.onNodeWithTag("dishes_add").performClick()
        fill("dish_name" to "Плов", "dish_ingredient_search" to "рис")
        // Each search leaves a single choice, so the one dish_choice node is the ingredient
        // wanted; the first pick fills dish_weight_0 and the second fills dish_weight_1.
        compose.onNodeWithTag("dish_choice").performClick()
        fill("dish_ingredient_search" to "кур")
        compose.onNodeWithTag("dish_choice").performClick()
        fill("dish_weight_0" to "200", "dish_weight_1" to "100")
        // 300 g: 35 g proteins, 10 g fats, 156 g carbohydrates, so per 100 g 11.7 / 3.3 / 52.0, 285 kcal, 4.33 XE.
        val summary = listOf("%.1f".format(11.7), "%.1f".format(3.3), "%.1f".format(52.0), "%.2f".format(4.33), "%.1f".format(23.1))
        // 52.0 g carbohydrates over 4.33 XE gives 12 g per XE, and 100 / 4.33 is about 23.1 g per
        // XE. All figures go through String.format, so they carry the default locale's decimal
        // separator.
        val preview = "На 100 г: 285 ккал · Б ${summary[0]} · Ж ${summary[1]} · У ${summary[2]} · ХЕ ${summary[3]} · г на ХЕ ${summary[4]} (вес 300 г)"
        // The preview is compared whole, so any change to its wording, separators or rounding
        // fails this check.
        compose.onNodeWithTag("dish_preview").assertTextEquals(preview)
        save("dish")
        (listOf("Плов", "%.1f".format(285.0)) + summary).forEach { compose.onNodeWithText(it).assertExists() }
        // Reopening the saved dish must rebuild the same preview from the stored weights.
        rowAction("dishes", "Плов", EDIT)
        compose.waitForTag("dish_preview")
        compose.onNodeWithTag("dish_preview").assertTextEquals(preview)
        compose.onNodeWithTag("dish_cancel").performClick()

        compose.onNodeWithTag("back_to_diary").performClick()
        open(INGREDIENTS)
        // Rice is now part of the dish, so this deletion is expected to be refused with the
        // message below.
        rowAction("ingredients", "Рис", DELETE)
        compose.onNodeWithTag("confirm_delete").performClick()
        compose.waitForText("Не удалось удалить ингредиент: возможно, он используется в блюде или дневнике")
        compose.onNodeWithText("%.1f".format(78.0)).assertExists() // its row stays

        compose.onNodeWithTag("back_to_diary").performClick()
        open(DISHES)
        rowAction("dishes", "Плов", DELETE)
        compose.onNodeWithTag("confirm_delete").performClick()
        // Once the dish is gone, its 285.0 kcal cell is the text that disappears from the table.
        compose.waitUntilTrue { compose.onAllNodesWithText("%.1f".format(285.0)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun refusedSaveKeepsTheEditorWithItsMessage() {
        open(INGREDIENTS)
        addIngredient("Рис", "7", "1", "78")
        // The second editor gets only a name, the same as the saved one but in lower case; the
        // refusal must leave the editor open with its message.
        compose.onNodeWithTag("ingredients_add").performClick()
        fill("ingredient_name" to "рис")
        compose.onNodeWithTag("ingredient_save").performClick()
        compose.waitForText("Не удалось сохранить ингредиент")
        compose.onNodeWithTag("ingredient_name").assertExists()
    }

    /**
     * Opening a section starts a load. Waiting until no indeterminate progress bar remains keeps
     * later steps from acting on an empty list.
     */
    private fun open(section: String) {
        compose.waitForTag("sections_menu")
        compose.onNodeWithTag("sections_menu").performClick()
        compose.onNodeWithText(section).performClick()
        compose.waitUntilTrue { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * performTextReplacement replaces the whole text, so an empty string clears a field.
     */
    private fun fill(vararg fields: Pair<String, String>) =
        fields.forEach { (tag, text) -> compose.onNodeWithTag(tag).performTextReplacement(text) }

    private fun save(editor: String) {
        compose.onNodeWithTag("${editor}_save").performClick()
        // The save button leaving the tree means the editor has closed, and the later steps rely
        // on that.
        compose.waitUntilTrue { compose.onAllNodesWithTag("${editor}_save").fetchSemanticsNodes().isEmpty() }
    }

    private fun addIngredient(name: String, proteins: String, fats: String, carbohydrates: String) {
        compose.waitForTag("ingredients_add")
        compose.onNodeWithTag("ingredients_add").performClick()
        fill("ingredient_name" to name, "ingredient_proteins" to proteins, "ingredient_fats" to fats, "ingredient_carbohydrates" to carbohydrates)
        save("ingredient")
    }

    /** Finds the one row by name through the search field and presses its button. */
    private fun rowAction(list: String, search: String, button: String) {
        // The search field only exists once the list has loaded.
        compose.waitUntilTrue { compose.onAllNodesWithTag("${list}_search").fetchSemanticsNodes().isNotEmpty() }
        fill("${list}_search" to search)
        // Exactly one button with this label means the search has left one row; onNodeWithText
        // fails when several nodes match.
        compose.waitUntilTrue { compose.onAllNodesWithText(button).fetchSemanticsNodes().size == 1 }
        // The table is wider than the phone: its buttons are reached by swiping it sideways.
        repeat(2) { compose.onNodeWithTag("${list}_table").performTouchInput { swipeLeft() } }
        compose.onNodeWithText(button).performClick()
    }

    /**
     * Labels that the helpers match against visible text: two section names, the two row-button
     * labels and the dialog's cancel button.
     */
    companion object {
        const val INGREDIENTS = "\u0418\u043d\u0433\u0440\u0435\u0434\u0438\u0435\u043d\u0442\u044b"
        const val DISHES = "\u0411\u043b\u044e\u0434\u0430"
        const val EDIT = "\u270f"
        const val DELETE = "\ud83d\uddd1"
        const val CANCEL = "\u041e\u0442\u043c\u0435\u043d\u0430"
    }
}
