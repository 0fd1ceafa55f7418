/*
 * Builds two scrolling, read-only screens, a user guide and a project information page, from a
 * shared set of small styled blocks. Each screen is a LazyColumn of items. Its header button and
 * the system back gesture both call the one onBack callback that the caller supplies. Collapsible
 * GuideSection panels keep their own expanded state, while the other blocks hold no state and only
 * lay out and style text. Some colors are fixed constants and others are getters over
 * activeDiaOnePalette, so the palette-backed ones are read again each time a block composes.
 */
package ru.melraren.diaone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fixed accent colors, created once when the file's top-level properties are initialized, so
 * unlike the getters below they do not follow the active palette.
 */
internal val GuideMint = Color(0xFF00F5D4); internal val GuideYellow = Color(0xFFFFD166)
/**
 * A getter rather than a stored value: every read goes to activeDiaOnePalette, so a palette change
 * appears on the next composition that reads it. It is internal so other code in the module can
 * share the guide's cyan.
 */
internal val GuideCyan get() = activeDiaOnePalette.cyan
private val GuideSpace get() = activeDiaOnePalette.space
/**
 * Panel and primary text colors use the same getter pattern; GuidePanel fills every section and
 * card background below.
 */
private val GuidePanel get() = activeDiaOnePalette.panel
private val GuideText get() = activeDiaOnePalette.textPrimary
/**
 * Secondary text color is fixed, so muted text looks the same whatever palette is active.
 */
private val GuideMuted = Color(0xFFA9BBC9)

/**
 * One shape object shared by GuideSection and GuideCard, so both draw matching 18 dp corners for
 * background and border.
 */
private val GuideShape = RoundedCornerShape(18.dp)

/**
 * Renders the user guide. The caller owns navigation: this screen never leaves by itself and only
 * invokes onBack.
 */
@Composable
fun InstructionScreen(onBack: () -> Unit) {
    // Registered so that, while this screen is in composition, system back calls onBack instead of
    // falling through to the enclosing back handling.
    BackHandler(onBack = onBack)
    // spacedBy(12.dp) puts a 12 dp gap between consecutive items, with none before the first or
    // after the last; only items near the viewport are composed at any time.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, top = 42.dp, end = 14.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            // The same onBack goes into the header, so its button and the system back gesture
            // share one exit path.
            GuideHeader(
                "РУКОВОДСТВО ПОЛЬЗОВАТЕЛЯ", "Дневник, который помогает видеть картину целиком",
                "Основные сценарии работы — от создания продукта до CGM, персональной аналитики и безопасных фоновых расчётов.", onBack
            )
        }
        item {
            // Among the sections written out here, this is the only one passing initiallyOpen =
            // true, so it is expanded on first display while the others start collapsed.
            GuideSection("1", "ПРИМЕНЕНИЕ ПРИЛОЖЕНИЯ", "Кратко о приложении", true) {
                GuideParagraph("DIA-1 — это дневник инсулинозависимого человека. Он помогает рассчитывать дозу инсулина для еды и коррекции, следить за тенденцией уровня сахара и замечать, какие приёмы пищи, нагрузки или привычки искажают контроль. Приложение не заменяет лечащего врача и не автоматически изменяет параметры инсулиновой помпы: окончательное решение всегда остаётся за пользователем.")
                GuideDefinition("ИЕ — инсулиновая единица", "Измеряемая доза инсулина. Одна единица снижает уровень глюкозы примерно на фактор коррекции (Fcor)")
                GuideDefinition("УХ — умная математика", "Автоматический расчёт углеводов по массе и БЖУ с учётом медленной нагрузки")
                GuideDefinition("Тренд", "Скорость и направление изменения глюкозы по последним значениям CGM")
            }
        }
        item {
            // Blocks inside a section are stacked by the section body's 8 dp spacedBy column, so
            // no Spacer is needed between them.
            GuideSection("2", "БАЗОВЫЕ ПРИНЦИПЫ", "Три уникальных решения") {
                GuideDefinition(
                    "УХ — умная математика",
                    "Алгоритм УХ погружается в еду и учитывает не только количество углеводов, но и БЖУ с возможной задержкой. После выбора продукта дальнейший расчёт автоматический: запись обычно добавляется в журнал меньше чем за 10 секунд."
                )
                GuideDefinition(
                    "Фон",
                    "Фоновые расчёты учитывают новые дозы, прошедшие отрезки времени, выбранный баланс БЖУ, индекс инсулинорезистентности, меры и рекомендуемые коэффициенты фактора чувствительности на инсулин, фактора коррекции, угл. единицы, ожидаемый уровень глюкозы на 0:00 и отображают их активными при каждом запуске."
                )
                GuideDefinition(
                    "Обработка CGM",
                    "CGM (CGM — непрерывный мониторинг глюкозы, постоянное наблюдение за сахаром в интерстициальной жидкости) формирует и обновляет идеальную кривую сахара. DIA-1 устойчиво взаимодействует с CGM и выводит точки на график даже при нестабильном соединении."
                )
                GuideFormula("Распознания продуктов", "~300 баз")
                GuideFormula("Принципы расчёта КЭИ", "Синхронизирует основные параметры с получением или изменением новой дозы инсулина или необходимостью расчёта нагрузки")
                GuideBullet("При расчёте учитываются текущие доза инсулина, направление тренда и параметры каждой отдельной меры в биохимии")
                GuideBullet("Умная математика Фона — это локальная оценка по таблицам продуктов, БЖУ и параметрам пользователя. Она предназначена для подсказки и контроля, а не для выставления осознанного диагноза")
            }
        }
        item {
            // Step numbers are plain strings passed in; GuideFlowStep does no counting, so
            // inserting a step means renumbering the following ones by hand.
            GuideSection("3", "ПРИМЕНЕНИЕ", "Воспроизводятся держатся каждый день") {
                GuideFlowStep("1", "Проверьте показатели", "Посмотрите текущий уровень глюкозы и тренд; после приёма или инъекции инсулина значение скорректируется")
                GuideFlowStep("2", "Добавьте приём пищи", "Сравнив две базы продуктов и создавайте свои личные позиции, выбирая продукты или блюда, указывайте их массу")
                GuideFlowStep("3", "Проверьте заключение DIA-1", "Пересмотрите текущие значения сахара, величину углеводов и предлагаемую дозу; активны будут до тех пор, пока вы не ввелите данные")
                GuideFlowStep("4", "Зафиксируйте факты", "После приёма или инъекции инсулина значение автоматически скорректируется. В любое время можно изменить и удалить событие.")
            }
        }
        item {
            GuideSection("4", "ВЕБИНАРЫ", "Формулы и расчёты") {
                // A raw Text serves as a sub-heading here; unlike GuideSubtitle it adds no top
                // padding and uses a smaller 12 sp size.
                Text("PBIT — расчёт нагрузки и дозы", color = GuideText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                GuideParagraph("Рассчитывает на ожидаемом периоде времени, принимает дозировку несколько раз 3-10 секунд; расчёт копируйтесь в журнал.")
                GuideFormula("Прогнозируемая глюкоза", "Текущая глюкоза + тренд × коэффициент времени + УИ + УХЕ")
                GuideFormula("Прогнозируемая доза", "[(чистые прогнозы − таргет) × коэффициент фактора коррекции] + [углеводы (УХЕ) × коэффициент фактора коррекции]")
                GuideFormula("Чистые прогнозы", "Прогнозируемое значение − − (угл. единицы (УИ) × Fcor)")
                GuideFormula("Основные УХЕ в базе", "Прогнозируемые градиенты учитываются автоматически при выборе ")
                // The Spacer is itself a child of the spaced column, so the gap above the next
                // heading is 8 + 6 + 8 = 22 dp rather than 8 dp.
                Spacer(Modifier.height(6.dp)); Text("Алгоритм нагрузки, дозы", color = GuideText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                GuideParagraph("Вместо алгоритма на основе расчёта модель устяной предсказанной ситуации — нет алгоритма в состоянии.")
                // Three definitions share one source line separated by semicolons; each is still
                // its own child of the section column and gets the usual 8 dp gap.
                GuideDefinition("УХЭ ", "УХЕ") ; GuideDefinition("краткий режим", "учёт углеводов (УХЕ) учитывается в тренд по филиации") ; GuideDefinition("рекомендование инсулин на нагрузку, доза на нагрузку, margin of check — инсулин на нагрузку до UY5; тренажёрство", "DIA-1 может рекомендовать на основании нагрузки подключение доступности с учётом данных ИД и перемен дозировки с автоматических снижениями и увелнение содержание с доступностью 1 ДУбД")
                GuideDefinition("коэффициент ", "dynamic insulin coefficient (= – УИ (Fcor))")
                GuideFormula("доза по ", "BU5 — в случае расчётного коэффициента состав ЕИ × (110)")
                GuideFormula("дозффициент", "глюкоза (BC) 10 × 4 2³ (ИЗ)")
                GuideFormula("энере", "Траего — (ВС). до УИ-ВУД (Ифат)")
                GuideFormula("низ × ИД", "[(ВС × 1 — 801 × 4 Цан)) × (ИИ 3)] ив [(УИ × 4 Цан) уEXC]")
                // A bare Column with no background and 12 dp inset shows a label, a value and a
                // note; it sets no spacedBy, so its children sit flush against each other.
                Column(Modifier.fillMaxWidth().padding(12.dp)) { Text("СОРТИРОВКА/ДОСТИЖЕНИЯ", color = GuideMuted, fontSize = 9.sp); Text("[rвязь − 0.5] уEXC × 14.4", color = GuideText, fontSize = 15.sp, fontWeight = FontWeight.Bold); Text("solver преображений = (ИG)", color = GuideMuted, fontSize = 11.sp); GuideParagraph("Пример: ВС с 1 шагом равняется значениям по таблице БП/БЖУ или локальных показателей" ) }
            }
        }
        item {
            // GuideCard items have no header and no collapse state, so their content shows as soon
            // as the item scrolls into view.
            GuideCard { GuideSubtitle("Таблица ВС сумм (БП/БЖУ)"); GuideParagraph("Происходит устяное равнение ВС, разрыва отпределаются на равнении"); GuideParagraph("С 1 шагом окруж. показатель") }
        }
        item {
            GuideCard { GuideSubtitle("Происходит но отрезка ВС = БУгли + БЖУ по формуле")
            GuideParagraph("В соков быслян быСУ эмоцию биохимии на 6-может наз 3 УХЕ формуль УИ показывает.")
            }
        }
        item {
            GuideCard { GuideSubtitle("Происходит (6-з) изменениеГЛ"); GuideParagraph("Должно быть в CGM и заготовл (0.5: 1)")
            GuideFormula("Постлонения ВС. текущи и прогнозируе и погодня (БП/БЖУ)", "= текущий ВС + (БЖу6 × ВС СУ)")
            }
        }
        item {
            GuideSection("7", "НАСТРОЙКИ КОД", "Проверяйт настройки для точных результатов") {
                GuideParagraph("Время тут соответственно отмечает, за которую отмечают время с растений отрезков; самый мальчик. Указывает на звая: и время: пользователь за дины отрезка (соотноситвует), а значения проверяют нужки.")
                GuideFormula("Гли и1", "(6д5 x 1 3/2 1300)pultar = ...")
                GuideParagraph("На дни с конвенция пользователь онлине. Цени конвенции пользователя от пользователя и конвенциональные, особенно на счёты, распределительные, и апоэция преобрующие, пропорция, еда, или локальности.")
                // Passing GuideYellow as badge tints the notice's background, border and
                // exclamation mark in that color.
                GuideNotice("Държание для располнение времени и распределительных или помечение, пользователи видят уменьшение преобразуемости присоединительных. Избегая цены соседних конвертаций локальности, сами отрезков время приехать.", GuideYellow)
            }
        }
        // initiallyOpen is spelled out as false, the same as the default, so this section starts
        // collapsed like the others.
        item { GuideSection("8", "ЗАЩИЩНОЕ ПРОБЛЕМ", "КАК ПОНЯТЬ, ЧТО", false) { GuideParagraph("Беспорными состояния вам = одноизлово же и забыт код. Проверяйт го ему отмечанный, пономерно не оДОиных переработать. Меняющий блок в лучшей жить живые.") }
        }
        // Each listed value is handed straight to item(content = ...), so each must be a
        // composable lambda with a LazyItemScope receiver. They are appended after the numbered
        // sections in list order, one lazy item each, with no key given.
        listOf(quickStartSection, profileCgmSection, ingredientsDishesSection, diaryChartSection, statisticsSection, personalFeaturesSection, mealRetrospectiveSection, glossarySection, safetySection).forEach { item(content = it) }
    }
}

/**
 * Top banner shared by both screens: the kicker and back button sit at opposite ends of one row,
 * followed by a round badge, a large title and muted text. The 24 dp radius is given to both
 * background and border so they follow the same outline.
 */
@Composable
private fun GuideHeader(kicker: String, title: String, text: String, onBack: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(GuidePanel, RoundedCornerShape(24.dp))
            .border(1.dp, GuideCyan.copy(alpha = .32f), RoundedCornerShape(24.dp)).padding(20.dp)
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(kicker, color = GuideMint, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
            // The click only calls onBack, the same callback each screen also registers with
            // BackHandler.
            OutlinedButton(onClick = onBack) { Text("‹ НАЗАД") }
        }
        Spacer(Modifier.height(18.dp))
        // The 66 dp circle is filled with cyan at 8% alpha and outlined in full cyan, with its
        // label centered.
        Box(
            Modifier.size(66.dp).background(GuideCyan.copy(alpha = .08f), CircleShape).border(1.dp, GuideCyan, CircleShape),
            contentAlignment = Alignment.Center
        ) { Text("DIA-1", color = GuideCyan, fontSize = 11.sp, fontWeight = FontWeight.Black) }
        Spacer(Modifier.height(16.dp))
        Text(title, color = GuideText, fontSize = 27.sp, fontWeight = FontWeight.Black, lineHeight = 31.sp)
        Spacer(Modifier.height(10.dp))
        Text(text, color = GuideMuted, fontSize = 14.sp, lineHeight = 21.sp)
    }
}

/**
 * Collapsible panel: a clickable header with number box, eyebrow, title and arrow, plus a body
 * composed only while expanded. The accent default is evaluated at each call, so it reads the
 * palette cyan then. The accent tints the border, number box and arrow, while the eyebrow stays
 * mint.
 */
@Composable
internal fun GuideSection(
    number: String,
    eyebrow: String,
    title: String,
    initiallyOpen: Boolean = false,
    accent: Color = GuideCyan,
    content: @Composable () -> Unit
) {
    // This is plain remember, not rememberSaveable. A section scrolled out of the LazyColumn, or
    // lost to a configuration change, returns to initiallyOpen when it is composed again.
    var expanded by remember { mutableStateOf(initiallyOpen) }
    // The whole panel's border uses the accent at .28 alpha and the number box at .65, so the box
    // reads stronger than the outline.
    Column(
        Modifier.fillMaxWidth().background(GuidePanel, GuideShape)
            .border(1.dp, accent.copy(alpha = .28f), GuideShape)
    ) {
        // A transparent Surface makes the whole header row one click target that flips expanded;
        // the state change recomposes the panel and the body appears or disappears.
        Surface(onClick = { expanded = !expanded }, modifier = Modifier.fillMaxWidth(), color = Color.Transparent) {
            Row(Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(44.dp).border(1.dp, accent.copy(alpha = .65f), RoundedCornerShape(11.dp)), contentAlignment = Alignment.Center) {
                    Text(number, color = accent, fontWeight = FontWeight.Black)
                }
                // weight(1f) gives the text column whatever width is left after the 44 dp box and
                // the arrow, so long titles wrap instead of pushing the arrow out of the row.
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(eyebrow, color = GuideMint, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.1.sp)
                    Text(title, color = GuideText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
                Text(if (expanded) "⌃" else "⌄", color = accent, fontSize = 22.sp)
            }
        }
        // While collapsed, the content lambda is not called at all, so its blocks are not
        // composed, not merely hidden.
        if (expanded) {
            Column(
                Modifier.padding(start = 15.dp, end = 15.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = { content() }
            )
        }
    }
}

/**
 * Non-collapsible counterpart of GuideSection: same panel shape and fill, but a fainter .18
 * border, 17 dp inner padding and 9 dp between children.
 */
@Composable
internal fun GuideCard(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(GuidePanel, GuideShape)
            .border(1.dp, GuideCyan.copy(alpha = .18f), GuideShape).padding(17.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        content = { content() }
    )
}

/**
 * Muted body text, used inside sections and cards and also as a loose lazy item at the end of
 * AboutScreen.
 */
@Composable
internal fun GuideParagraph(text: String) {
    Text(text, color = GuideMuted, fontSize = 13.sp, lineHeight = 20.sp)
}

/**
 * Title-and-text tile: white at 2.5% alpha over the panel fill gives a slightly lighter inset,
 * edged by a faint cyan border.
 */
@Composable
internal fun GuideDefinition(title: String, text: String) {
    Column(
        Modifier.fillMaxWidth().background(Color.White.copy(alpha = .025f), RoundedCornerShape(12.dp))
            .border(1.dp, GuideCyan.copy(alpha = .11f), RoundedCornerShape(12.dp)).padding(12.dp)
    ) {
        Text(title, color = GuideCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(text, color = GuideMuted, fontSize = 11.sp, lineHeight = 17.sp)
    }
}

@Composable
internal fun GuideFormula(title: String, formula: String) {
    Column(
        Modifier.fillMaxWidth().background(GuideCyan.copy(alpha = .06f), RoundedCornerShape(11.dp)).padding(12.dp)
    ) {
        // The title is upper-cased when displayed, so callers may pass it in any case; Kotlin's
        // uppercase() uses the root locale, which still maps Cyrillic letters.
        Text(title.uppercase(), color = GuideMuted, fontSize = 9.sp)
        Text(formula, color = GuideText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The badge color drives the tint, border and mark, so the one block can serve different alert
 * levels; both screens pass GuideYellow.
 */
@Composable
internal fun GuideNotice(text: String, badge: Color) {
    Row(
        Modifier.fillMaxWidth().background(badge.copy(alpha = .07f), RoundedCornerShape(10.dp))
            .border(1.dp, badge.copy(alpha = .28f), RoundedCornerShape(10.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text("!", color = badge, fontWeight = FontWeight.Black)
        // The text takes all width after the mark and the 9 dp gap, so a long notice wraps beside
        // the top-aligned mark.
        Text(text, Modifier.weight(1f), color = GuideText, fontSize = 11.sp, lineHeight = 17.sp)
    }
}

@Composable
internal fun GuideBullet(text: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
        // The mint dot is larger than the 11 sp text beside it; Alignment.Top keeps it level with
        // the first line when the text wraps.
        Text("•", color = GuideMint, fontSize = 17.sp)
        Text(text, Modifier.weight(1f), color = GuideMuted, fontSize = 11.sp, lineHeight = 17.sp)
    }
}

@Composable
internal fun GuideSubtitle(text: String) {
    // The 8 dp top padding adds to the parent's spacing, setting a heading apart from the block
    // above; inside a GuideCard that gap is 9 + 8 = 17 dp.
    Text(text, color = GuideText, fontSize = 14.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 8.dp))
}

/**
 * A numbered step row: the number sits in a 30 dp mint circle, and the title and detail stack
 * beside it, centered vertically against the circle.
 */
@Composable
internal fun GuideFlowStep(number: String, title: String, detail: String) {
    Row(
        Modifier.fillMaxWidth().background(GuideMint.copy(alpha = .045f), RoundedCornerShape(12.dp))
            .border(1.dp, GuideMint.copy(alpha = .18f), RoundedCornerShape(12.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(30.dp).background(GuideMint.copy(alpha = .1f), CircleShape), contentAlignment = Alignment.Center) {
            Text(number, color = GuideMint, fontWeight = FontWeight.Black)
        }
        Column(Modifier.padding(start = 11.dp)) {
            Text(title, color = GuideText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(detail, color = GuideMuted, fontSize = 10.sp)
        }
    }
}

/**
 * Project information screen built from the same blocks; like InstructionScreen it sends both back
 * paths to onBack, and it adds buttons that hand URIs to the platform.
 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // Read once during composition; the click lambdas below capture this handler and use it only
    // when tapped.
    val uriHandler = LocalUriHandler.current
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, top = 42.dp, end = 18.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            GuideHeader(
                "DIA-1 · О ПРОЕКТЕ", "Технологии для реальной заботы",
                "Проект начался как личная разработка для помощи дочери с сахарным диабетом.", onBack
            )
        }
        item {
            GuideCard {
                GuideSubtitle("О ПРИЛОЖЕНИИ")
                GuideParagraph("DIA-1 — дневник для людей с инсулинозависимым диабетом и их близких.")
            }
        }
        item {
            GuideCard {
                GuideSubtitle("ВЕБ-ВЕРСИЯ DIA-1")
                GuideParagraph("На большом экране доступны подробный график, журнал, статистика и инструкции. Публичный адрес dia1.example готовится к запуску; текущий контур используется для проверки обновлений.")
                // openUri passes the web address to the platform's URI handler, which on Android
                // opens it through an activity such as a browser.
                OutlinedButton(onClick = { uriHandler.openUri("https://dia1.example") }) { Text("ОТКРЫТЬ ПРЕВЬЮ DIA-1") }
                // The subject query writes its spaces as %20, the percent-encoding a URI needs
                // because raw spaces are not allowed there.
                OutlinedButton(onClick = { uriHandler.openUri("mailto:support@dia1.example?subject=DIA-1%20—%20обратная%20связь") }) { Text("НАПИСАТЬ РАЗРАБОТЧИКУ") }
                GuideParagraph("Если нужна помощь, напишите через раздел обратной связи в веб-версии или на support@dia1.example.")
            }
        }
        item {
            GuideCard {
                GuideSubtitle("ВОЗМОЖНОСТИ")
                GuideBullet("Журнал питания, инсулина и глюкозы")
                GuideBullet("Расчёт дозы с учётом тренда CGM")
                GuideBullet("Статистика и персональная аналитика")
            }
        }
        item {
            GuideCard {
                GuideSubtitle("ПРИНЦИПЫ")
                GuideParagraph("Расчёты служат подсказкой и помогают держать контроль каждый день.")
            }
        }
        // The notice is its own lazy item rather than part of a card, so it spans the full content
        // width with no panel around it.
        item {
            GuideNotice("Приложение не заменяет лечащего врача: окончательное решение всегда остаётся за пользователем.", GuideYellow)
        }
        // Same pattern as the guide: each value must be a composable LazyItemScope lambda, and
        // they are appended in list order before the closing paragraph.
        listOf(projectStoryCard, capabilitiesCard, personalAccessCard, technologiesCard, treatmentDecisionNotice).forEach { item(content = it) }
        item {
            GuideParagraph("Спасибо, что пользуетесь DIA-1.")
        }
    }
}
