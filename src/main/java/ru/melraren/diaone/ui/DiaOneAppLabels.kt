/*
 * Holds fixed composable lambdas that screens pass as content slots to buttons, text fields,
 * dialogs and lazy lists. Each val is a lambda that captures nothing and is created once, when the
 * object initializes, so every caller gets the same instance on every recomposition. The receiver
 * type decides where an entry fits: RowScope entries go into button-style content slots, entries
 * with no receiver go into label, title and menu-item slots, and LazyItemScope entries become item
 * content in a lazy list. Entries that fix color, size or weight override the enclosing text
 * style, and the rest inherit it.
 */
package ru.melraren.diaone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas (button labels, dialog texts, list headers) used by the DiaOneApp screens.
internal object DiaOneAppLabels {
    /**
     * Each lambda captures nothing and lives in this object, so it is created once and the same
     * instance is passed on every recomposition, which keeps the receiving slot's parameter
     * stable. The RowScope receiver limits this to slots that supply a RowScope, and the
     * surrounding Row places the label.
     */
    internal val ingredientsBackButton: @Composable RowScope.() -> Unit = {
        Text("\u2190 \u0414\u043d\u0435\u0432\u043d\u0438\u043a", fontSize = 11.sp)
    }

    /**
     * Having no receiver lets this fill any plain composable slot, unlike the RowScope and
     * LazyItemScope entries.
     */
    internal val ingredientSearchLabel: @Composable () -> Unit = {
        Text("\u041f\u043e\u0438\u0441\u043a \u043f\u043e \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044e")
    }

    /**
     * The explicit color overrides the content color the enclosing component would otherwise
     * provide, so this text does not follow theme or enabled-state colors.
     */
    internal val ingredientAddButton: @Composable RowScope.() -> Unit = {
        Text("\uff0b \u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c", color = Color.Black, fontWeight = FontWeight.Bold)
    }

    /**
     * No color or weight is set, so the text takes the enclosing component's content color,
     * including its disabled color. dishesRefreshButton has the same text and style but is a
     * separate lambda.
     */
    internal val ingredientsRefreshButton: @Composable RowScope.() -> Unit = {
        Text("\u21bb \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c")
    }

    /**
     * The LazyItemScope receiver means this can only be used as item content inside a lazy list.
     */
    internal val ingredientHeaderItem: @Composable LazyItemScope.() -> Unit = {
        IngredientHeader()
    }

    // Loading indicator shown at the end of the ingredient list
    internal val ingredientsLoadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.width(780.dp).height(100.dp),
            contentAlignment = Alignment.Center
        ) {
            // width() is clamped by the incoming constraints, so in a narrower list the 780dp box
            // shrinks rather than overflowing. The 24dp spinner with a 2dp stroke stays centred in
            // the 100dp-tall box.
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Cyan, strokeWidth = 2.dp)
        }
    }

    /**
     * The fixed ErrorRed color ignores the enclosing component's content color, including any
     * disabled state.
     */
    internal val ingredientDeleteConfirmButton: @Composable RowScope.() -> Unit = {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", color = ErrorRed)
    }

    /**
     * The text matches the other cancel labels, such as ingredientEditorCancelButton and
     * dishDeleteCancelButton. Each is a separate lambda, so changing this one leaves the others as
     * they are.
     */
    internal val ingredientDeleteCancelButton: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    /**
     * With no receiver, this can fill any title slot that takes a plain composable. Font and color
     * come from that slot's text style.
     */
    internal val ingredientDeleteTitle: @Composable () -> Unit = {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0438\u043d\u0433\u0440\u0435\u0434\u0438\u0435\u043d\u0442?")
    }

    /**
     * The fixed 16sp keeps this single-glyph label the same size whatever style the container
     * sets. dishEditButton and diaryRowEditButton repeat the same text and size as independent
     * copies.
     */
    internal val ingredientEditButton: @Composable RowScope.() -> Unit = {
        Text("\u270f", fontSize = 16.sp)
    }

    /**
     * The glyph is written as a surrogate pair, so it is one code point but two Kotlin Chars.
     * dishDeleteButton and diaryRowDeleteButton are separate copies of the same text and size.
     */
    internal val ingredientDeleteButton: @Composable RowScope.() -> Unit = {
        Text("\ud83d\uddd1", fontSize = 16.sp)
    }

    internal val ingredientEditorCancelButton: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    /**
     * This text differs from dishNameLabel. Both are plain-slot labels, so the field's label style
     * sets their size and color.
     */
    internal val ingredientNameLabel: @Composable () -> Unit = {
        Text("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435")
    }

    /**
     * The text and size are identical to ingredientsBackButton, but it is a separate instance. A
     * change to one does not reach the other.
     */
    internal val dishesBackButton: @Composable RowScope.() -> Unit = {
        Text("\u2190 \u0414\u043d\u0435\u0432\u043d\u0438\u043a", fontSize = 11.sp)
    }

    internal val dishSearchLabel: @Composable () -> Unit = {
        Text("\u041f\u043e\u0438\u0441\u043a \u0431\u043b\u044e\u0434\u0430")
    }

    /**
     * This matches ingredientAddButton but is independent of it, so any edit must be repeated there
     * to keep the two alike.
     */
    internal val dishAddButton: @Composable RowScope.() -> Unit = {
        Text("\uff0b \u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c", color = Color.Black, fontWeight = FontWeight.Bold)
    }

    /**
     * The text and style are the same as ingredientsRefreshButton. Neither sets a color, so both
     * follow the enclosing component's content color.
     */
    internal val dishesRefreshButton: @Composable RowScope.() -> Unit = {
        Text("\u21bb \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c")
    }

    /**
     * Like ingredientHeaderItem, this only calls DishHeader, so the header's layout and text live
     * in that composable.
     */
    internal val dishHeaderItem: @Composable LazyItemScope.() -> Unit = {
        DishHeader()
    }

    // Loading indicator shown at the end of the dish list
    internal val dishesLoadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.width(790.dp).height(100.dp),
            contentAlignment = Alignment.Center
        ) {
            // This box is 790dp wide, while the ingredient-list loader is 780dp. Each value
            // applies only to its own list.
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Cyan, strokeWidth = 2.dp)
        }
    }

    /**
     * This has the same text and fixed ErrorRed color as ingredientDeleteConfirmButton and
     * recordDeleteButton. Each is independent, so a change here does not reach them.
     */
    internal val dishDeleteConfirmButton: @Composable RowScope.() -> Unit = {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", color = ErrorRed)
    }

    internal val dishDeleteCancelButton: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val dishDeleteTitle: @Composable () -> Unit = {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0431\u043b\u044e\u0434\u043e?")
    }

    internal val dishEditButton: @Composable RowScope.() -> Unit = {
        Text("\u270f", fontSize = 16.sp)
    }

    internal val dishDeleteButton: @Composable RowScope.() -> Unit = {
        Text("\ud83d\uddd1", fontSize = 16.sp)
    }

    internal val dishEditorCancelButton: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val dishNameLabel: @Composable () -> Unit = {
        Text("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0431\u043b\u044e\u0434\u0430")
    }

    /**
     * With no receiver, this fits a text field's label slot. It is one of several search labels
     * whose texts differ, such as ingredientSearchLabel and mealIngredientSearchLabel.
     */
    internal val dishIngredientSearchLabel: @Composable () -> Unit = {
        Text("\u041d\u0430\u0439\u0442\u0438 \u0438 \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0438\u043d\u0433\u0440\u0435\u0434\u0438\u0435\u043d\u0442")
    }

    /**
     * The red text color is fixed here and overrides the enclosing component's content color.
     */
    internal val dishIngredientRemoveButton: @Composable RowScope.() -> Unit = {
        Text("\u2715", color = ErrorRed)
    }

    /**
     * The text is identical to pickerWeightLabel, but the two are separate instances.
     */
    internal val dishIngredientWeightLabel: @Composable () -> Unit = {
        Text("\u0412\u0435\u0441, \u0433")
    }

    internal val loginUsernameLabel: @Composable () -> Unit = {
        Text("\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c")
    }

    /**
     * registerPasswordLabel is an independent copy of this text, so the login and registration
     * forms can be relabelled separately.
     */
    internal val loginPasswordLabel: @Composable () -> Unit = {
        Text("\u041f\u0430\u0440\u043e\u043b\u044c")
    }

    /**
     * Cyan and bold are fixed, so this label keeps the same look when its container changes
     * content color or is disabled.
     */
    internal val showRegistrationButton: @Composable RowScope.() -> Unit = {
        Text(
            "\u041d\u0435\u0442 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430? \u0417\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u0442\u044c\u0441\u044f",
            color = Cyan,
            fontWeight = FontWeight.Bold
        )
    }

    internal val registerUsernameLabel: @Composable () -> Unit = {
        Text("\u0418\u043c\u044f \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f")
    }

    internal val registerPasswordLabel: @Composable () -> Unit = {
        Text("\u041f\u0430\u0440\u043e\u043b\u044c")
    }

    internal val registerConfirmLabel: @Composable () -> Unit = {
        Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c")
    }

    /**
     * Unlike showRegistrationButton, this sets no color or weight, so it inherits the container's
     * content color and the two labels look different.
     */
    internal val hideRegistrationButton: @Composable RowScope.() -> Unit = {
        Text("\u0423\u0436\u0435 \u0435\u0441\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442 \u2014 \u0432\u043e\u0439\u0442\u0438")
    }

    /**
     * The 11sp size is shared with logoutButton, the back buttons and recalculateAnalysisButton.
     * Each sets it separately.
     */
    internal val sectionsMenuButton: @Composable RowScope.() -> Unit = {
        Text("\u0420\u0430\u0437\u0434\u0435\u043b\u044b \u25be", fontSize = 11.sp)
    }

    /**
     * Like the other menu entries below it, this has no receiver, so it fits a plain text slot and
     * inherits that slot's style.
     */
    internal val profileMenuItem: @Composable () -> Unit = {
        Text("\u041f\u0440\u043e\u0444\u0438\u043b\u044c")
    }

    internal val settingsMenuItem: @Composable () -> Unit = {
        Text("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f")
    }

    internal val ingredientsTitle: @Composable () -> Unit = {
        Text("\u0418\u043d\u0433\u0440\u0435\u0434\u0438\u0435\u043d\u0442\u044b")
    }

    internal val dishesTitle: @Composable () -> Unit = {
        Text("\u0411\u043b\u044e\u0434\u0430")
    }

    internal val instructionMenuItem: @Composable () -> Unit = {
        Text("\u0418\u043d\u0441\u0442\u0440\u0443\u043a\u0446\u0438\u044f")
    }

    internal val aboutMenuItem: @Composable () -> Unit = {
        Text("\u041e \u043f\u0440\u043e\u0435\u043a\u0442\u0435")
    }

    internal val supportMenuItem: @Composable () -> Unit = {
        Text("\u041e\u0431\u0440\u0430\u0442\u043d\u0430\u044f \u0441\u0432\u044f\u0437\u044c")
    }

    internal val logoutButton: @Composable RowScope.() -> Unit = {
        Text("\u0412\u044b\u0439\u0442\u0438", fontSize = 11.sp)
    }

    /**
     * UpdateNotice in DiaryDashboard passes this as the content of its download Button, and that
     * Button supplies the RowScope.
     */
    internal val downloadUpdateButton: @Composable RowScope.() -> Unit = {
        Text("\u0421\u043a\u0430\u0447\u0430\u0442\u044c")
    }

    /**
     * FontWeight.Black is the heaviest standard weight, heavier than the Bold used by the other
     * labels.
     */
    internal val rangeApplyButton: @Composable RowScope.() -> Unit = {
        Text("\u2713", color = Color.Black, fontWeight = FontWeight.Black)
    }

    /**
     * GlucoseChart shows this in a TextButton at the chart's top-right corner, and only while a
     * zoomed window is set. The 10sp size is the smallest among these labels.
     */
    internal val chartResetButton: @Composable RowScope.() -> Unit = {
        Text("\u21a9 \u0421\u0431\u0440\u043e\u0441", fontSize = 10.sp)
    }

    internal val modelTrainConfirmButton: @Composable RowScope.() -> Unit = {
        Text("\u0417\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u044c")
    }

    internal val modelTrainCancelButton: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val modelTrainTitle: @Composable () -> Unit = {
        Text("\u041e\u0431\u0443\u0447\u0438\u0442\u044c \u043f\u0440\u043e\u0433\u043d\u043e\u0437\u043d\u0443\u044e \u043c\u043e\u0434\u0435\u043b\u044c?")
    }

    /**
     * This long text has no size or wrapping settings of its own, so line breaks depend on the
     * slot that shows it.
     */
    internal val modelTrainText: @Composable () -> Unit = {
        Text("\u0420\u0430\u0441\u0447\u0451\u0442 \u043c\u043e\u0436\u0435\u0442 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0442\u044c\u0441\u044f \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u043c\u0438\u043d\u0443\u0442 \u0438 \u0437\u0430\u043c\u0435\u043d\u0438\u0442 \u0442\u0435\u043a\u0443\u0449\u0438\u0439 \u043a\u043e\u043c\u043f\u043b\u0435\u043a\u0442 \u043c\u043e\u0434\u0435\u043b\u0435\u0439 \u0442\u043e\u043b\u044c\u043a\u043e \u043f\u043e\u0441\u043b\u0435 \u0443\u0441\u043f\u0435\u0448\u043d\u043e\u0439 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438.")
    }

    internal val mealSettingsTargetLabel: @Composable () -> Unit = {
        Text("\u0426\u0435\u043b\u0435\u0432\u043e\u0439 \u0441\u0430\u0445\u0430\u0440")
    }

    internal val mealSettingsUkLabel: @Composable () -> Unit = {
        Text("\u0423\u041a \u0432\u0440\u0443\u0447\u043d\u0443\u044e")
    }

    internal val mealSettingsCancelButton: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val mealSettingsSaveButton: @Composable RowScope.() -> Unit = {
        Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c")
    }

    /**
     * The color, size and weight are all fixed here, so the label keeps black 11sp bold text
     * whatever container it is placed in.
     */
    internal val addRecordButton: @Composable RowScope.() -> Unit = {
        Text(
            "\uff0b \u0417\u0430\u043f\u0438\u0441\u044c",
            color = Color.Black,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The white text is set explicitly, so it does not change with the enclosing component's
     * content color.
     */
    internal val addInsulinButton: @Composable RowScope.() -> Unit = {
        Text(
            "\ud83d\udc89 \u0418\u043d\u0441\u0443\u043b\u0438\u043d",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * This has the same text and fixed ErrorRed as the other delete confirm labels. The cancel
     * label next to it inherits the container's color.
     */
    internal val recordDeleteButton: @Composable RowScope.() -> Unit = {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", color = ErrorRed)
    }

    internal val recordDeleteCancelButton: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val recordDeleteTitle: @Composable () -> Unit = {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c?")
    }

    internal val diaryRowEditButton: @Composable RowScope.() -> Unit = {
        Text("\u270f", fontSize = 16.sp)
    }

    internal val diaryRowDeleteButton: @Composable RowScope.() -> Unit = {
        Text("\ud83d\uddd1", fontSize = 16.sp)
    }

    internal val mealCloseButton: @Composable RowScope.() -> Unit = {
        Text("\u0417\u0430\u043a\u0440\u044b\u0442\u044c")
    }

    /**
     * This shares 22sp with pickerRemoveButton. smallRemoveButton uses 18sp, and all three can be
     * changed independently.
     */
    internal val doseClearButton: @Composable RowScope.() -> Unit = {
        Text("\u00d7", color = ErrorRed, fontSize = 22.sp)
    }

    internal val mealSugarLabel: @Composable () -> Unit = {
        Text("\u0421\u0430\u0445\u0430\u0440, \u043c\u043c\u043e\u043b\u044c/\u043b")
    }

    internal val mealCancelButton: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    /**
     * The fixed 11sp matches the other compact action labels, and the color comes from the
     * container.
     */
    internal val recalculateAnalysisButton: @Composable RowScope.() -> Unit = {
        Text("\u21bb \u041f\u0435\u0440\u0435\u0441\u0447\u0438\u0442\u0430\u0442\u044c \u0430\u043d\u0430\u043b\u0438\u0437", fontSize = 11.sp)
    }

    internal val insulinDoseLabel: @Composable () -> Unit = {
        Text("\u0414\u043e\u0437\u0430, \u0435\u0434.")
    }

    /**
     * This is the only label of its text that is set bold and black. mealSettingsSaveButton
     * inherits its color and weight from the enclosing component.
     */
    internal val editorSaveButton: @Composable RowScope.() -> Unit = {
        Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", color = Color.Black, fontWeight = FontWeight.Bold)
    }

    internal val insulinCancelButton: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val mealIngredientSearchLabel: @Composable () -> Unit = {
        Text("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0447\u0430\u0441\u0442\u044c \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044f")
    }

    internal val pickerWeightLabel: @Composable () -> Unit = {
        Text("\u0412\u0435\u0441, \u0433")
    }

    /**
     * The text is ingredientAddButton's without its first character and the following space. No
     * fixed color or weight is set, so the enclosing button's colors apply.
     */
    internal val addButton: @Composable RowScope.() -> Unit = {
        Text("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c")
    }

    internal val pickerRemoveButton: @Composable RowScope.() -> Unit = {
        Text("\u00d7", color = ErrorRed, fontSize = 22.sp)
    }

    /**
     * This is separate from dishSearchLabel, and its text differs, so the meal dish search field
     * and the dish list search field carry different labels.
     */
    internal val mealDishSearchLabel: @Composable () -> Unit = {
        Text("\u041f\u043e\u0438\u0441\u043a \u043f\u043e \u0447\u0430\u0441\u0442\u0438 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044f")
    }

    /**
     * At 18sp this is smaller than the 22sp doseClearButton and pickerRemoveButton.
     */
    internal val smallRemoveButton: @Composable RowScope.() -> Unit = {
        Text("\u00d7", color = ErrorRed, fontSize = 18.sp)
    }

    /**
     * The "+15" literal is fixed text at 11sp. Nothing here computes or formats it.
     */
    internal val plus15Button: @Composable RowScope.() -> Unit = {
        Text("+15", fontSize = 11.sp)
    }
}
