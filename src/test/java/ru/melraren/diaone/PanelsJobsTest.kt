/*
 * Opens the statistics, forecast model and meal analysis panels and checks the texts they show.
 * Data goes straight into the standIn server, either through addReading or through the store's own
 * save calls under the anna helper, so the app sees it only on its next request. Expected figures
 * are built with String.format, so they carry the default locale's decimal separator.
 */
package ru.melraren.diaone

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import kotlin.math.sin
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import ru.melraren.diaone.stubs.Amount
import ru.melraren.diaone.stubs.DiaryEdit
import ru.melraren.diaone.stubs.Ingredient
import ru.melraren.diaone.stubs.InsulinEdit
import ru.melraren.diaone.stubs.StubStore
import ru.melraren.diaone.stubs.User

/** The statistics, forecast model and meal analysis panels, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class PanelsJobsTest {
    private val standIn = StandInRule(account = "anna")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Captured once per test, so every reading time in a test is counted back from the same
     * instant.
     */
    private val now = System.currentTimeMillis()

    /**
     * Signs in through the store itself to get the account's user. It then runs the block with the
     * store as receiver while holding the store's lock.
     */
    private fun <T> anna(block: StubStore.(User) -> T): T = with(standIn.server.store) {
        synchronized(this) { block(user(login("anna", StandInRule.PASSWORD).accessToken)) }
    }

    /** Yesterday at 08:00: 100 g of a food with 60 g carbohydrates per 100 g (5 XE) and 5 units of fast insulin. */
    private fun morningMeal() = anna { user ->
        val food = saveIngredient(user, Ingredient(0, "Каша", 5.0, 2.0, 60.0, 50, 1))
        // A meal one day back with 5 XE and 5 units of insulin gives the morning ratio of 1.0 unit
        // per XE that the statistics test expects.
        val day = LocalDate.now().minusDays(1).toString()
        saveMeal(user, DiaryEdit(null, day, "08:00", 1, 6.0, listOf(Amount(food, 100.0)), emptyList(), null))
        saveInsulin(user, InsulinEdit(null, day, "08:00", 5.0, 1))
    }

    /**
     * The panels lie further down the screen, so each tap first scrolls its node into view.
     */
    private fun click(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /**
     * Matches part of a text, for lines that carry more figures than the test checks.
     */
    private fun waitForPart(text: String) = compose.waitFor(hasText(text, substring = true))

    private fun range(inside: Double, below: Double, above: Double) =
        "В диапазоне ${"%.1f".format(inside)}% · ниже ${"%.1f".format(below)}% · выше ${"%.1f".format(above)}%"

    @Test
    fun statsOpenWithFiguresFromReadingsAndRecordsAndAPeriodRecalculates() {
        // Ten readings, one to ten hours back: 3.0 and 3.5 fall below the range, 12.0 and 13.0
        // above it, and the other six inside, giving 60 / 20 / 20 %.
        listOf(5.0, 6.0, 7.0, 8.0, 5.5, 6.5, 3.0, 3.5, 12.0, 13.0).forEachIndexed { i, value ->
            standIn.server.addReading(now - (i + 1) * HOUR, value)
        }
        morningMeal()
        compose.waitForTag("stats_toggle")
        click("stats_toggle")
        waitForPart(range(60.0, 20.0, 20.0))
        waitForPart("Утро: УК ${"%.2f".format(1.0)} · КЧИ ${"%.2f".format(20.0)}")
        // Ten readings of 15.0 in the last ten minutes make twenty in all: 6 inside, 2 below and
        // 12 above, which is 30 / 10 / 60 % once the period is recalculated.
        repeat(10) { standIn.server.addReading(now - it * 60_000L, 15.0) }
        compose.onNodeWithTag("stats_periods").performScrollTo()
        // Presses the first refresh button inside stats_periods.
        compose.onAllNodes(hasText("↻") and hasAnyAncestor(hasTestTag("stats_periods")))[0].performClick()
        waitForPart(range(30.0, 10.0, 60.0))
    }

    @Test
    fun modelStatusOnFirstOpenThenTrainingAfterConfirmingRunsToItsEnd() {
        // Eighty readings, five minutes apart, cover the last 400 minutes with values swinging
        // between 4 and 8.
        repeat(80) { standIn.server.addReading(now - (80 - it) * 5 * 60_000L, 6.0 + 2 * sin(it / 6.0)) }
        compose.waitForTag("model_toggle")
        click("model_toggle")
        compose.waitFor(hasTestTag("model_state") and hasText("Модель ещё не обучена"))
        // Training starts only after the confirmation tap that follows model_train.
        click("model_train")
        compose.onNodeWithTag("model_train_confirm").performClick()
        compose.waitForText("Обучение завершено")
        waitForPart("15 мин: MAE")
        compose.waitFor(hasTestTag("model_state") and hasText("Модель обучена", substring = true))
    }

    @Test
    fun trainingWithoutEnoughReadingsEndsInTheErrorMessage() {
        // No readings are added here, so training has no data and must end in the error text.
        compose.waitForTag("model_toggle")
        click("model_toggle")
        click("model_train")
        compose.onNodeWithTag("model_train_confirm").performClick()
        compose.waitForText("Не удалось обучить модель")
    }

    @Test
    fun mealAnalysisSummaryAlreadyRunningRecalculationAndSettingsThatComeBack() {
        // Set before the job below is started; the test relies on that job still running when the
        // app asks to recalculate.
        standIn.server.store.jobMillis = 4_000
        compose.waitForTag("meal_analysis_toggle")
        click("meal_analysis_toggle")
        compose.waitFor(hasTestTag("meal_analysis_run") and hasText("Анализ ещё не рассчитан"))
        // A recalculation started elsewhere (the meal editor, another phone) is still running.
        anna { recalculateMealAnalysis(it) }
        click("meal_analysis_recalculate")
        compose.waitForText("Расчёт уже выполняется")

        click("meal_settings_open")
        compose.onNodeWithTag("meal_settings_target").performTextReplacement("7.5")
        compose.onNodeWithTag("meal_settings_late").performClick()
        // A comma decimal is accepted and comes back below as 1.5 with two decimals.
        compose.onNodeWithTag("meal_settings_uk_morning").performTextReplacement("1,5")
        compose.onNodeWithTag("meal_settings_save").performClick()
        waitForPart("Цель ${"%.1f".format(7.5)} ммоль/л · рекомендации вкл. · поздняя подколка вкл.")
        waitForPart("УК ${"%.2f".format(1.5)} (задан)")
        // Reopening the settings must show the saved values, not the defaults.
        click("meal_settings_open")
        compose.onNodeWithTag("meal_settings_target").assert(hasText("%.1f".format(7.5)))
        compose.onNodeWithTag("meal_settings_uk_morning").assert(hasText("%.2f".format(1.5)))
    }

    private companion object {
        const val HOUR = 3_600_000L
    }
}
