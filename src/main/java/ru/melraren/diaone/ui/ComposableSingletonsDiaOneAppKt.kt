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
internal object `ComposableSingletons$DiaOneAppKt` {
    /**
     * Each lambda captures nothing and lives in this object, so it is created once and the same
     * instance is passed on every recomposition, which keeps the receiving slot's parameter
     * stable. The RowScope receiver limits this to slots that supply a RowScope, and the
     * surrounding Row places the label.
     */
    internal val `lambda$-540292843`: @Composable RowScope.() -> Unit = {
        Text("\u2190 \u0414\u043d\u0435\u0432\u043d\u0438\u043a", fontSize = 11.sp)
    }

    /**
     * Having no receiver lets this fill any plain composable slot, unlike the RowScope and
     * LazyItemScope entries.
     */
    internal val `lambda$950509777`: @Composable () -> Unit = {
        Text("\u041f\u043e\u0438\u0441\u043a \u043f\u043e \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044e")
    }

    /**
     * The explicit color overrides the content color the enclosing component would otherwise
     * provide, so this text does not follow theme or enabled-state colors.
     */
    internal val `lambda$-1631920832`: @Composable RowScope.() -> Unit = {
        Text("\uff0b \u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c", color = Color.Black, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1991010942`: @Composable RowScope.() -> Unit = {
        Text("\u21bb \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c")
    }

    /**
     * The LazyItemScope receiver means this can only be used as item content inside a lazy list.
     */
    internal val `lambda$-1904260176`: @Composable LazyItemScope.() -> Unit = {
        IngredientHeader()
    }

    // Loading indicator shown at the end of the ingredient list
    internal val `lambda$464499509`: @Composable LazyItemScope.() -> Unit = {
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
    internal val `lambda$993733095`: @Composable RowScope.() -> Unit = {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", color = ErrorRed)
    }

    internal val `lambda$936867749`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val `lambda$-1214202496`: @Composable () -> Unit = {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0438\u043d\u0433\u0440\u0435\u0434\u0438\u0435\u043d\u0442?")
    }

    internal val `lambda$68944390`: @Composable RowScope.() -> Unit = {
        Text("\u270f", fontSize = 16.sp)
    }

    internal val `lambda$1177606845`: @Composable RowScope.() -> Unit = {
        Text("\ud83d\uddd1", fontSize = 16.sp)
    }

    internal val `lambda$-58020658`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val `lambda$-2096581660`: @Composable () -> Unit = {
        Text("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435")
    }

    /**
     * The text and size are identical to the lambda above at 22, but it is a separate instance. A
     * change to one does not reach the other.
     */
    internal val `lambda$-567302965`: @Composable RowScope.() -> Unit = {
        Text("\u2190 \u0414\u043d\u0435\u0432\u043d\u0438\u043a", fontSize = 11.sp)
    }

    internal val `lambda$1333979023`: @Composable () -> Unit = {
        Text("\u041f\u043e\u0438\u0441\u043a \u0431\u043b\u044e\u0434\u0430")
    }

    /**
     * This matches the lambda at 30 but is independent of it, so any edit must be repeated there
     * to keep the two alike.
     */
    internal val `lambda$-804691520`: @Composable RowScope.() -> Unit = {
        Text("\uff0b \u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c", color = Color.Black, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1158153666`: @Composable RowScope.() -> Unit = {
        Text("\u21bb \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c")
    }

    internal val `lambda$83209552`: @Composable LazyItemScope.() -> Unit = {
        DishHeader()
    }

    // Loading indicator shown at the end of the dish list
    internal val `lambda$2076829355`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.width(790.dp).height(100.dp),
            contentAlignment = Alignment.Center
        ) {
            // This box is 790dp wide, while the ingredient-list loader is 780dp. Each value
            // applies only to its own list.
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Cyan, strokeWidth = 2.dp)
        }
    }

    internal val `lambda$250297441`: @Composable RowScope.() -> Unit = {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", color = ErrorRed)
    }

    internal val `lambda$-623368161`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val `lambda$-1889109766`: @Composable () -> Unit = {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0431\u043b\u044e\u0434\u043e?")
    }

    internal val `lambda$-1427886217`: @Composable RowScope.() -> Unit = {
        Text("\u270f", fontSize = 16.sp)
    }

    internal val `lambda$-1301193504`: @Composable RowScope.() -> Unit = {
        Text("\ud83d\uddd1", fontSize = 16.sp)
    }

    internal val `lambda$-1143942226`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val `lambda$-427799612`: @Composable () -> Unit = {
        Text("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0431\u043b\u044e\u0434\u0430")
    }

    internal val `lambda$1310982971`: @Composable () -> Unit = {
        Text("\u041d\u0430\u0439\u0442\u0438 \u0438 \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0438\u043d\u0433\u0440\u0435\u0434\u0438\u0435\u043d\u0442")
    }

    /**
     * The red text color is fixed here and overrides the enclosing component's content color.
     */
    internal val `lambda$-1996090533`: @Composable RowScope.() -> Unit = {
        Text("\u2715", color = ErrorRed)
    }

    internal val `lambda$-795803838`: @Composable () -> Unit = {
        Text("\u0412\u0435\u0441, \u0433")
    }

    internal val `lambda$-18450066`: @Composable () -> Unit = {
        Text("\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c")
    }

    internal val `lambda$-572941225`: @Composable () -> Unit = {
        Text("\u041f\u0430\u0440\u043e\u043b\u044c")
    }

    internal val `lambda$2015741035`: @Composable RowScope.() -> Unit = {
        Text(
            "\u041d\u0435\u0442 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430? \u0417\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u0442\u044c\u0441\u044f",
            color = Cyan,
            fontWeight = FontWeight.Bold
        )
    }

    internal val `lambda$-415618111`: @Composable () -> Unit = {
        Text("\u0418\u043c\u044f \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f")
    }

    internal val `lambda$1422827704`: @Composable () -> Unit = {
        Text("\u041f\u0430\u0440\u043e\u043b\u044c")
    }

    internal val `lambda$2124762297`: @Composable () -> Unit = {
        Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c")
    }

    internal val `lambda$429718052`: @Composable RowScope.() -> Unit = {
        Text("\u0423\u0436\u0435 \u0435\u0441\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442 \u2014 \u0432\u043e\u0439\u0442\u0438")
    }

    internal val `lambda$2141854167`: @Composable RowScope.() -> Unit = {
        Text("\u0420\u0430\u0437\u0434\u0435\u043b\u044b \u25be", fontSize = 11.sp)
    }

    internal val `lambda$1210761556`: @Composable () -> Unit = {
        Text("\u041f\u0440\u043e\u0444\u0438\u043b\u044c")
    }

    internal val `lambda$1292262539`: @Composable () -> Unit = {
        Text("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f")
    }

    internal val `lambda$1348057804`: @Composable () -> Unit = {
        Text("\u0418\u043d\u0433\u0440\u0435\u0434\u0438\u0435\u043d\u0442\u044b")
    }

    internal val `lambda$1403853069`: @Composable () -> Unit = {
        Text("\u0411\u043b\u044e\u0434\u0430")
    }

    internal val `lambda$1459648334`: @Composable () -> Unit = {
        Text("\u0418\u043d\u0441\u0442\u0440\u0443\u043a\u0446\u0438\u044f")
    }

    internal val `lambda$1515443599`: @Composable () -> Unit = {
        Text("\u041e \u043f\u0440\u043e\u0435\u043a\u0442\u0435")
    }

    internal val `lambda$1571238864`: @Composable () -> Unit = {
        Text("\u041e\u0431\u0440\u0430\u0442\u043d\u0430\u044f \u0441\u0432\u044f\u0437\u044c")
    }

    internal val `lambda$581449501`: @Composable RowScope.() -> Unit = {
        Text("\u0412\u044b\u0439\u0442\u0438", fontSize = 11.sp)
    }

    internal val `lambda$1715616840`: @Composable RowScope.() -> Unit = {
        Text("\u0421\u043a\u0430\u0447\u0430\u0442\u044c")
    }

    /**
     * FontWeight.Black is the heaviest standard weight, heavier than the Bold used by the other
     * labels.
     */
    internal val `lambda$-1882386148`: @Composable RowScope.() -> Unit = {
        Text("\u2713", color = Color.Black, fontWeight = FontWeight.Black)
    }

    internal val `lambda$1677800877`: @Composable RowScope.() -> Unit = {
        Text("\u21a9 \u0421\u0431\u0440\u043e\u0441", fontSize = 10.sp)
    }

    internal val `lambda$-483130970`: @Composable RowScope.() -> Unit = {
        Text("\u0417\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u044c")
    }

    internal val `lambda$1319983927`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val `lambda$-1282928878`: @Composable () -> Unit = {
        Text("\u041e\u0431\u0443\u0447\u0438\u0442\u044c \u043f\u0440\u043e\u0433\u043d\u043e\u0437\u043d\u0443\u044e \u043c\u043e\u0434\u0435\u043b\u044c?")
    }

    internal val `lambda$1073499121`: @Composable () -> Unit = {
        Text("\u0420\u0430\u0441\u0447\u0451\u0442 \u043c\u043e\u0436\u0435\u0442 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0442\u044c\u0441\u044f \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u043c\u0438\u043d\u0443\u0442 \u0438 \u0437\u0430\u043c\u0435\u043d\u0438\u0442 \u0442\u0435\u043a\u0443\u0449\u0438\u0439 \u043a\u043e\u043c\u043f\u043b\u0435\u043a\u0442 \u043c\u043e\u0434\u0435\u043b\u0435\u0439 \u0442\u043e\u043b\u044c\u043a\u043e \u043f\u043e\u0441\u043b\u0435 \u0443\u0441\u043f\u0435\u0448\u043d\u043e\u0439 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438.")
    }

    internal val `lambda$-7540101`: @Composable () -> Unit = {
        Text("\u0426\u0435\u043b\u0435\u0432\u043e\u0439 \u0441\u0430\u0445\u0430\u0440")
    }

    internal val `lambda$611253881`: @Composable () -> Unit = {
        Text("\u0423\u041a \u0432\u0440\u0443\u0447\u043d\u0443\u044e")
    }

    internal val `lambda$-626887233`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val `lambda$-929827199`: @Composable RowScope.() -> Unit = {
        Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c")
    }

    /**
     * The color, size and weight are all fixed here, so the label keeps black 11sp bold text
     * whatever container it is placed in.
     */
    internal val `lambda$465255866`: @Composable RowScope.() -> Unit = {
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
    internal val `lambda$-468092431`: @Composable RowScope.() -> Unit = {
        Text(
            "\ud83d\udc89 \u0418\u043d\u0441\u0443\u043b\u0438\u043d",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val `lambda$-607317794`: @Composable RowScope.() -> Unit = {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", color = ErrorRed)
    }

    internal val `lambda$168929760`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val `lambda$872469733`: @Composable () -> Unit = {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c?")
    }

    internal val `lambda$-1637032289`: @Composable RowScope.() -> Unit = {
        Text("\u270f", fontSize = 16.sp)
    }

    internal val `lambda$1801338248`: @Composable RowScope.() -> Unit = {
        Text("\ud83d\uddd1", fontSize = 16.sp)
    }

    internal val `lambda$2082139180`: @Composable RowScope.() -> Unit = {
        Text("\u0417\u0430\u043a\u0440\u044b\u0442\u044c")
    }

    /**
     * This shares 22sp with the lambda at 344. The one at 352 uses 18sp, and all three can be
     * changed independently.
     */
    internal val `lambda$1847889685`: @Composable RowScope.() -> Unit = {
        Text("\u00d7", color = ErrorRed, fontSize = 22.sp)
    }

    internal val `lambda$1400061603`: @Composable () -> Unit = {
        Text("\u0421\u0430\u0445\u0430\u0440, \u043c\u043c\u043e\u043b\u044c/\u043b")
    }

    internal val `lambda$-2098739262`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val `lambda$-1419862223`: @Composable RowScope.() -> Unit = {
        Text("\u21bb \u041f\u0435\u0440\u0435\u0441\u0447\u0438\u0442\u0430\u0442\u044c \u0430\u043d\u0430\u043b\u0438\u0437", fontSize = 11.sp)
    }

    internal val `lambda$1263996652`: @Composable () -> Unit = {
        Text("\u0414\u043e\u0437\u0430, \u0435\u0434.")
    }

    /**
     * This is the only label of its text that is set bold and black. The one at 258 inherits its
     * color and weight from the enclosing component.
     */
    internal val `lambda$566907558`: @Composable RowScope.() -> Unit = {
        Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", color = Color.Black, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$169012776`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val `lambda$1337716741`: @Composable () -> Unit = {
        Text("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0447\u0430\u0441\u0442\u044c \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044f")
    }

    internal val `lambda$166160310`: @Composable () -> Unit = {
        Text("\u0412\u0435\u0441, \u0433")
    }

    internal val `lambda$532844320`: @Composable RowScope.() -> Unit = {
        Text("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c")
    }

    internal val `lambda$1870661589`: @Composable RowScope.() -> Unit = {
        Text("\u00d7", color = ErrorRed, fontSize = 22.sp)
    }

    internal val `lambda$1304944718`: @Composable () -> Unit = {
        Text("\u041f\u043e\u0438\u0441\u043a \u043f\u043e \u0447\u0430\u0441\u0442\u0438 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044f")
    }

    /**
     * At 18sp this is smaller than the 22sp variants at 304 and 344.
     */
    internal val `lambda$417860172`: @Composable RowScope.() -> Unit = {
        Text("\u00d7", color = ErrorRed, fontSize = 18.sp)
    }

    /**
     * The "+15" literal is fixed text at 11sp. Nothing here computes or formats it.
     */
    internal val `lambda$-1191842243`: @Composable RowScope.() -> Unit = {
        Text("+15", fontSize = 11.sp)
    }
}
