/*
 * Exercises the diary list, the meal editor with its dose estimate and the insulin editor, with
 * data prepared through the standIn server's store. The records rule sits between standIn and
 * compose in the chain, so a meal and an insulin shot already exist when MainActivity starts. meal
 * keeps the setup meal's id, so tests can tell it apart from new meals. Rows and buttons carry
 * store ids in their test tags, such as row_meal_ followed by a meal id. Assertions read the store
 * back through anna to check what the app sent.
 */
package ru.melraren.diaone

import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.melraren.diaone.stubs.Amount
import ru.melraren.diaone.stubs.DiaryEdit
import ru.melraren.diaone.stubs.Dish
import ru.melraren.diaone.stubs.DishPart
import ru.melraren.diaone.stubs.Ingredient
import ru.melraren.diaone.stubs.InsulinEdit

/** The diary records, the meal editor with its dose estimate and the insulin editor, against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h2000dp-xhdpi")
class RecordsJobsTest {
    private val standIn = StandInRule(account = "anna")
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Read again on each use, so it always points at the current standIn server.
     */
    private val store get() = standIn.server.store
    /**
     * Each read logs in again under the store's lock and returns that login's user.
     */
    private val anna get() = synchronized(store) { store.user(store.login("anna", StandInRule.PASSWORD).accessToken) }
    /**
     * Holds the setup meal's id; records fills it in before any test body runs.
     */
    private var meal = 0L

    /** Buckwheat, a porridge of it, an hour-old meal of porridge and an insulin shot, there before the app starts. */
    private val records = object : ExternalResource() {
        override fun before() {
            val grain = store.saveIngredient(anna, Ingredient(0, "Гречка", 12.0, 3.0, 60.0, 50, 1))
            val porridge = store.saveDish(anna, Dish(0, "Каша", listOf(DishPart(grain, 100.0))))
            // Seconds and nanoseconds are zeroed so that LocalTime.toString gives HH:mm, for
            // example 07:42 instead of 07:42:13.5.
            val hourAgo = LocalDateTime.now().minusHours(1).withSecond(0).withNano(0)
            // The meal holds only 200 g of the porridge dish, and the list shows it as that item's
            // text.
            meal = store.saveMeal(anna, DiaryEdit(null, "${hourAgo.toLocalDate()}", "${hourAgo.toLocalTime()}", 1, 7.0, emptyList(), listOf(Amount(porridge, 200.0)), null))
            store.saveInsulin(anna, InsulinEdit(null, "${hourAgo.toLocalDate()}", "${hourAgo.toLocalTime()}", 4.0, 1))
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(records).around(compose)

    private fun click(tag: String) = compose.onNodeWithTag(tag).performClick()

    /**
     * Polls until no node carries the tag, since a removal shows only after the server answers.
     */
    private fun gone(tag: String) = compose.waitUntilTrue { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty() }

    /**
     * Types the name's first four letters in lower case (Гречка becomes греч), taps the matching
     * choice, then types the weight into that kind's row at index.
     */
    private fun pick(kind: String, name: String, index: Int, weight: String) {
        compose.onNodeWithTag("${kind}_search").performTextReplacement(name.take(4).lowercase())
        compose.onNodeWithText(name).performClick()
        compose.onNodeWithTag("${kind}_weight_$index").performTextInput(weight)
    }

    @Test
    fun listShowsRecordsAndDeletesOnlyAfterConfirming() {
        // The setup meal and shot rows are there from the start, without any tap.
        compose.waitForTag("row_meal_$meal")
        compose.waitForText("Каша 200 г")
        // single fails unless the setup shot is the only one.
        val shot = anna.insulin.keys.single()
        compose.waitForTag("row_insulin_$shot")
        // The first delete is cancelled and must change nothing; the second is confirmed.
        click("delete_meal_$meal")
        click("cancel_delete")
        click("delete_meal_$meal")
        click("confirm_delete")
        gone("row_meal_$meal")
        // The server no longer has any meal, while the shot's row stays.
        assertEquals(emptySet<Long>(), anna.meals.keys)
        compose.onNodeWithTag("row_insulin_$shot").assertExists()
    }

    @Test
    fun mealWithTwoItemsIsAddedThenEdited() {
        compose.waitForTag("add_record")
        click("add_record")
        compose.waitForTag("meal_editor")
        // Ingredients and dishes keep separate rows, so both first items use index 0.
        pick("ingredient", "Гречка", 0, "150")
        pick("dish", "Каша", 0, "100")
        // The comma decimal must reach the server as 6.5.
        compose.onNodeWithTag("meal_sugar").performTextReplacement("6,5")
        click("meal_save")
        compose.waitForText("Гречка 150 г")
        // The new meal is the one whose id differs from the setup meal's.
        val added = anna.meals.keys.single { it != meal }
        assertEquals(6.5, anna.meals.getValue(added).sugar)
        click("edit_meal_$added")
        compose.waitForTag("meal_editor")
        // The edit narrows the weight to 80 and removes the dish, which must leave the saved meal
        // with no dishes.
        compose.onNodeWithTag("ingredient_weight_0").performTextReplacement("80")
        click("dish_remove_0")
        click("meal_save")
        compose.waitForText("Гречка 80 г")
        assertEquals(emptyList<Amount>(), anna.meals.getValue(added).dishes)
    }

    @Test
    fun estimateIsRequestedClearedAndGivenAfterRecalculating() {
        compose.waitForTag("edit_meal_$meal")
        click("edit_meal_$meal")
        compose.waitForTag("dose_request")
        click("dose_request")
        // Until a ratio is saved, the estimate reports the missing coefficient.
        compose.waitFor(hasText("Нет коэффициента", substring = true))
        // Saving a ratio of 1.5 for all four parts of the day lets the next request return a dose.
        store.saveMealSettings(anna, 6.0, true, false, false, listOf("morning", "day", "evening", "night").associateWith { 1.5 })
        click("dose_request")
        compose.waitFor(hasText("Рекомендуемая доза", substring = true))
        // Clearing removes the estimate; the recalculation then brings it back through the server
        // job.
        click("dose_clear")
        gone("dose_estimate")
        click("dose_recalculate")
        // The view model polls the job every 3 s of the main looper's clock.
        compose.waitUntilTrue {
            // Each check moves the main looper on by one second, so the 3-second poll runs after
            // about three checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.onAllNodes(hasText("Рекомендуемая доза", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        // The job the app polled must have ended as success in the store.
        assertEquals("success", anna.analysisJob?.status)
    }

    @Test
    fun insulinIsAddedEditedAndDeleted() {
        compose.waitForTag("add_insulin")
        click("add_insulin")
        compose.waitForTag("insulin_editor")
        compose.onNodeWithTag("insulin_dose").performTextInput("3")
        click("insulin_type_2")
        click("insulin_save")
        // Two shots are expected: the setup one and the new one.
        compose.waitUntilTrue { anna.insulin.size == 2 }
        // The new shot is told apart by its dose of 3.0.
        val added = anna.insulin.values.single { it.dose == 3.0 }.id!!
        assertEquals(2, anna.insulin.getValue(added).insulinType)
        compose.waitForTag("edit_insulin_$added")
        click("edit_insulin_$added")
        compose.waitForTag("insulin_editor")
        compose.onNodeWithTag("insulin_dose").performTextReplacement("5")
        click("insulin_save")
        // Waits until the store holds the new dose.
        compose.waitUntilTrue { anna.insulin[added]?.dose == 5.0 }
        compose.waitForTag("edit_insulin_$added")
        click("edit_insulin_$added")
        compose.waitForTag("insulin_delete")
        click("insulin_delete")
        click("confirm_delete")
        // The editor takes the diary's place: the row is only missing for real once it has closed.
        gone("insulin_editor")
        gone("row_insulin_$added")
        // Only the setup shot remains.
        assertEquals(1, anna.insulin.size)
    }

    @Test
    fun searchWithoutMatchOffersNothingAndMissingWeightIsRefused() {
        compose.waitForTag("add_record")
        click("add_record")
        compose.waitForTag("meal_editor")
        compose.onNodeWithTag("ingredient_search").performTextInput("ананас")
        // A search with no match shows no choices list at all.
        compose.onNodeWithTag("ingredient_choices").assertDoesNotExist()
        compose.onNodeWithTag("ingredient_search").performTextReplacement("греч")
        compose.onNodeWithText("Гречка").performClick()
        // With the weight left empty, both the estimate and the save are refused, and the editor
        // stays open.
        click("dose_request")
        compose.waitForText("Не удалось рассчитать оценку")
        click("meal_save")
        compose.waitForText("Не удалось сохранить запись")
        compose.onNodeWithTag("ingredient_weight_0").assertExists()
        // The refused save must leave only the setup meal.
        assertEquals(setOf(meal), anna.meals.keys)
    }

    @Test
    fun timeStepOfFifteenMinutesCrossesMidnight() {
        compose.waitForTag("add_record")
        click("add_record")
        compose.waitForTag("meal_editor")
        // Adding 15 min to 23:50 gives 00:05 on the next day, and here the next day is also the
        // first of the following month.
        compose.onNodeWithTag("meal_date").performTextReplacement("2026-01-31")
        compose.onNodeWithTag("meal_time").performTextReplacement("23:50")
        click("meal_plus15")
        compose.onNodeWithTag("meal_date").assert(hasText("2026-02-01"))
        compose.onNodeWithTag("meal_time").assert(hasText("00:05"))
    }
}
