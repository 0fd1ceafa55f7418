/*
 * Defines the fixed text of a help guide as top-level composable values meant as lazy-list items.
 * Each section value is one item that hands a number, an eyebrow, a title and a content body to
 * GuideSection. Each card value hands only a body to GuideCard, and the treatment notice is an
 * item by itself. The bodies are built from GuideParagraph, GuideDefinition, GuideFormula,
 * GuideFlowStep, GuideSubtitle, GuideBullet and GuideNotice calls, which show their strings as
 * written. No value reads state or computes anything, so every number in the text is typed by hand
 * and must be kept in step by hand.
 */
package ru.melraren.diaone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each value typed LazyItemScope.() -> Unit is the body of one lazy-list item, and each () -> Unit
 * value is the content placed inside a section or card. The content value is declared further
 * down, but it is read only when this body runs during composition, after every top-level property
 * of the file has been set. Keep references like this inside the lambda body.
 */
internal val quickStartSection: @Composable LazyItemScope.() -> Unit = {
                GuideSection(
                    number = "01",
                    eyebrow = "ПЕРВЫЕ ШАГИ",
                    title = "Быстрый старт",
                    initiallyOpen = true,
                    content = quickStartSteps,
                )
            }

/**
 * The step numbers are part of each title string, so reordering the steps means editing the "1 ·"
 * prefixes as well.
 */
internal val quickStartSteps: @Composable () -> Unit = {
    GuideDefinition(
        "1 · Настройте профиль",
        "Выберите источник CGM и правильный часовой пояс.",
    )
    GuideDefinition(
        "2 · Создайте продукты",
        "Заполните БЖУ и гликемический индекс ингредиентов.",
    )
    GuideDefinition(
        "3 · Соберите блюда",
        "Добавьте рецепты, которыми пользуетесь регулярно.",
    )
    GuideDefinition(
        "4 · Ведите дневник",
        "Записывайте еду с точным весом. Каждый фактически сделанный укол инсулина вносите отдельной записью.",
    )
    GuideNotice(
        text = "Чем точнее время события и вес продуктов, тем полезнее графики, статистика и ретроспективный анализ.",
        badge = GuideMint,
    )
}

/**
 * These positional arguments fill number, eyebrow and title in that order, while the other
 * sections pass them by name. All three are string literals, so reordering GuideSection's
 * parameters would still compile but swap the text shown here.
 */
internal val profileCgmSection: @Composable LazyItemScope.() -> Unit = {
                GuideSection("02", "ПОДКЛЮЧЕНИЕ ДАННЫХ", "Профиль и CGM", content = profileCgmContent)
            }

/**
 * The body of section 02: a paragraph, then definitions of the monitoring source, the time zone
 * and data refresh, then a caution notice. The source names are fixed text, and nothing here reads
 * a list of available sources, so adding or renaming a source means editing this string too.
 */
internal val profileCgmContent: @Composable () -> Unit = {
    GuideParagraph("В профиле настраиваются источник непрерывного мониторинга и часовой пояс.")
    GuideDefinition(
        "Источник CGM",
        "Выберите Medtrum или FreeStyle Libre 2 и укажите учётные данные сервиса.",
    )
    GuideDefinition(
        "Часовой пояс",
        "Нужен для правильного совмещения сахара, еды и инсулина на одной временной шкале.",
    )
    GuideDefinition(
        "Обновление данных",
        "Сервер синхронизирует CGM в фоне. Проверяйте время последнего показания; если оно долго не меняется, обновите экран и сообщите администратору.",
    )
    GuideNotice(
        text = "Не передавайте логины, пароли и ключи интеграций в чатах и открытых файлах.",
        badge = GuideYellow,
    )
}

/**
 * This is a worked example of the two formulas above it. 15 g per 100 g × 70 g ÷ 100 = 10.5 g of
 * carbohydrate, and 10.5 ÷ 12 = 0.875, shown rounded to 0.88 ХЕ. The divisor 12 must stay equal to
 * the ХЕ definition in the glossary body.
 */
internal val ingredientsDishesContent: @Composable () -> Unit = {
    GuideDefinition(
        "🥗 Ингредиенты",
        "Отдельные продукты. Укажите название, единицу измерения, БЖУ на 100 г и гликемический индекс. Не создавайте дубликаты.",
    )
    GuideDefinition(
        "🍲 Блюда",
        "Сохранённые рецепты. Добавьте состав и фактический вес компонентов; при записи еды укажите вес съеденной порции.",
    )
    GuideFormula("Углеводы порции", "углеводы на 100 г × вес ÷ 100")
    GuideFormula("Хлебные единицы", "углеводы порции ÷ 12")
    GuideParagraph("Пример: в 70 г продукта с 15 г углеводов на 100 г содержится 10,5 г углеводов — примерно 0,88 ХЕ.")
}

/**
 * Section 03 sets neither initiallyOpen nor accent, so both come from GuideSection's defaults, as
 * in sections 02, 04, 05, 06 and 08. The section numbers are two-digit strings with a leading
 * zero. Nothing checks that they are unique or in order; the 01 to 09 sequence holds only because
 * each section value writes its own number.
 */
internal val ingredientsDishesSection: @Composable LazyItemScope.() -> Unit = {
                GuideSection("03", "БАЗА ПИТАНИЯ", "Ингредиенты и блюда", content = ingredientsDishesContent)
            }

/**
 * The point colours named in these bullets are plain text. Nothing in this body reads them from
 * the chart, so a palette change needs a matching edit here.
 */
internal val diaryChartContent: @Composable () -> Unit = {
    GuideDefinition(
        "Добавить запись",
        "Укажите дату, время, тип приёма пищи, сахар, ингредиенты и блюда. Фактический инсулин записывается отдельно.",
    )
    GuideDefinition(
        "Добавить инсулин",
        "Используйте отдельную кнопку для укола с едой, без еды или для коррекции. Записывайте фактически введённую дозу.",
    )
    GuideDefinition(
        "Изменить или удалить",
        "Исправляйте ошибочные данные через действия в журнале. Изменение состава помечает анализ еды устаревшим.",
    )
    GuideBullet("Линия — сахар CGM; жёлтая точка — еда.")
    GuideBullet("Красная точка — быстрый, зелёная — продлённый инсулин.")
    GuideBullet("Кнопки периода и даты меняют диапазон графика и журнала.")
    GuideBullet("Два пальца масштабируют график, горизонтальное движение сдвигает его, «Сброс» возвращает весь период.")
    GuideBullet("Тап по точке показывает подробности события.")
}

/**
 * Section 04 follows the same positional pattern. Its body describes the diary and the chart in
 * words only and holds no link or action that opens them.
 */
internal val diaryChartSection: @Composable LazyItemScope.() -> Unit = {
                GuideSection("04", "ОСНОВНОЙ ЭКРАН", "Дневник и график", content = diaryChartContent)
            }

/**
 * Each definition title joins an abbreviation and a name with " · ". TIR, CV and GMI are described
 * in words only, with no target range, threshold or formula, so this text does not depend on the
 * limits the statistics use. The УК and КЧИ wording here should stay in step with their glossary
 * entries in section 08.
 */
internal val statisticsContent: @Composable () -> Unit = {
    GuideDefinition(
        "TIR · Time in Range",
        "Процент времени, когда сахар находился в целевом диапазоне.",
    )
    GuideDefinition(
        "CV · Вариабельность",
        "Величина колебаний относительно среднего сахара. Чем ниже, тем стабильнее профиль.",
    )
    GuideDefinition(
        "GMI · Расчётный HbA1c",
        "Оценка на основе CGM, которая не заменяет лабораторный HbA1c.",
    )
    GuideDefinition(
        "УК / КЧИ",
        "УК связывает ХЕ с дозой, КЧИ показывает ожидаемое снижение сахара от одной единицы инсулина.",
    )
    GuideParagraph("Показатели «ниже», «в диапазоне» и «выше» описывают распределение измерений CGM за выбранный период.")
}

/**
 * The title names 7-, 14- and 21-day periods, but this body only describes the metrics. No period
 * length is computed here.
 */
internal val statisticsSection: @Composable LazyItemScope.() -> Unit = {
                GuideSection("05", "СТАТИСТИКА", "Анализ 7, 14 и 21 дня", content = statisticsContent)
            }

/**
 * The 30-day threshold and the "Доступ к функциям" category name appear again in the card body
 * below. Edit both places together so the two screens agree.
 */
internal val personalFeaturesContent: @Composable () -> Unit = {
    GuideParagraph("Дневник, график, справочники и базовая статистика доступны сразу. Персональные прогнозы и рекомендации требуют собственной истории и включаются администратором отдельно.")
    GuideDefinition(
        "Почему нужно 30 дней",
        "Моделям нужна история CGM, еды и инсулина именно этого пользователя. Чужие данные не используются.",
    )
    GuideDefinition(
        "Что включается отдельно",
        "Прогноз сахара, обучение модели, анализ реакции на еду и персональные рекомендации инсулина.",
    )
    GuideDefinition(
        "Как запросить доступ",
        "После накопления 30 дней откройте «Обратную связь», выберите «Доступ к функциям» и отправьте обращение. Можно также написать на support@dia1.example.",
    )
    GuideDefinition(
        "Веб и Android",
        "Они используют одну учётную запись и общие серверные данные. Разрешённая функция появляется в обоих интерфейсах.",
    )
    GuideSubtitle("Статусы фоновой задачи")
    GuideDefinition(
        "В очереди",
        "Запрос принят. Приложение можно закрыть — задача не отменится.",
    )
    GuideDefinition(
        "Выполняется",
        "Расчёт идёт в отдельном процессе и не останавливает синхронизацию CGM.",
    )
    GuideDefinition(
        "Завершено",
        "Результат сохранён и загрузится при обновлении данных.",
    )
    GuideDefinition(
        "Ошибка",
        "Последний успешный результат сохраняется. Повторите позже или отправьте текст ошибки администратору.",
    )
    GuideNotice(
        text = "Кнопку запуска достаточно нажать один раз: повторные нажатия не создают нескольких одинаковых расчётов.",
        badge = GuideCyan,
    )
}

/**
 * Section 06 keeps the default open state and accent. Its long body, with a subtitle and four
 * job-status definitions, therefore starts however GuideSection treats sections that do not set
 * initiallyOpen.
 */
internal val personalFeaturesSection: @Composable LazyItemScope.() -> Unit = {
                GuideSection("06", "ПЕРСОНАЛЬНЫЕ ВОЗМОЖНОСТИ", "Доступ и фоновые расчёты", content = personalFeaturesContent)
            }

/**
 * The text states the dose rule as food dose + max(0, correction − IOB). For example, 2 ХЕ × УК
 * 1.5 = 3 units, and a correction of 1.0 with IOB of 1.5 gives max(0, −0.5) = 0, so the total
 * stays 3. IOB therefore never lowers the food part. A multiplier of ×1.10 reads as +10%, and the
 * text says it is held within ×0.70–×1.30. The GuideFlowStep numbers are plain strings, so
 * reordering the steps means renumbering them by hand.
 */
internal val mealRetrospectiveContent: @Composable () -> Unit = {
    GuideParagraph("Раздел сопоставляет прошлые приёмы пищи с CGM и быстрым инсулином. При недостатке истории базовая оценка дозы остаётся доступной, а экспериментальная часть честно сообщает об ограничении данных.")
    GuideFlowStep(
        number = "1",
        title = "Приём пищи",
        detail = "состав, вес, ХЕ и время",
    )
    GuideFlowStep(
        number = "2",
        title = "Инсулин",
        detail = "автоматически найденная начальная доза и доколки",
    )
    GuideFlowStep(
        number = "3",
        title = "CGM",
        detail = "реакция в течение пяти часов",
    )
    GuideFlowStep(
        number = "4",
        title = "Профиль",
        detail = "поправка и уверенность",
    )
    GuideSubtitle("Сводка расчёта")
    GuideDefinition(
        "Пригодны для анализа",
        "Использованные эпизоды из общего числа. Нужны еда с углеводами, начальный болюс и достаточные показания CGM.",
    )
    GuideDefinition(
        "Ингредиентов",
        "Число продуктов, для которых удалось построить персональный профиль реакции.",
    )
    GuideDefinition(
        "Алгоритм",
        "Версия способа расчёта, которым получен результат.",
    )
    GuideDefinition(
        "Актуально / нужен пересчёт",
        "После изменения еды или состава блюд историческая поправка и поздняя доколка отключаются до пересчёта; базовая оценка остаётся доступной.",
    )
    GuideSubtitle("Что означает каждый столбец")
    GuideDefinition(
        "Ингредиент",
        "Продукт, вклад которого оценивался. Для блюда учитываются доля в рецепте и вес порции.",
    )
    GuideDefinition(
        "Эпизоды",
        "Количество прошлых приёмов пищи с ингредиентом, вошедших в профиль. Важны и количество, и качество данных.",
    )
    GuideDefinition(
        "Ранний Δ",
        "Типичное изменение сахара от начала еды примерно до 120-й минуты. Плюс — рост, минус — снижение.",
    )
    GuideDefinition(
        "Поздний Δ",
        "Изменение от 120-й минуты до значения на 240–300-й минуте. Плюс может означать поздний подъём.",
    )
    GuideDefinition(
        "Поправка",
        "Исторический множитель базовой дозы. ×1,10 означает +10%, ×0,90 — −10%. Ограничен диапазоном ×0,70–×1,30 и применяется вместе с УК.",
    )
    GuideDefinition(
        "Уверенность",
        "Поддержка вывода количеством и качеством эпизодов. Низкая уверенность не позволяет надёжно опираться на результат.",
    )
    GuideNotice(
        text = "Записи без углеводов, начального быстрого инсулина или нужных границ CGM не используются. Перекрытие следующей едой и активный инсулин снижают вес наблюдения.",
        badge = GuideCyan,
    )
    GuideSubtitle("Настройки расчёта дозы")
    GuideDefinition(
        "Целевой сахар",
        "Значение для расчёта корректирующей части первоначальной дозы.",
    )
    GuideDefinition(
        "УК",
        "Берётся из статистики за 14 дней по времени суток. Если статистики нет, используется ручное поле.",
    )
    GuideDefinition(
        "КЧИ",
        "Берётся из статистики за 14 дней; при отсутствии система использует КЧИ = 4.",
    )
    GuideDefinition(
        "Оценка первоначальной дозы",
        "Разрешает показывать расчёт в форме новой записи дневника.",
    )
    GuideDefinition(
        "Оценка поздней доколки",
        "Показывает исторически характерную позднюю потребность и время повторной проверки CGM.",
    )
    GuideDefinition(
        "Удалить ручные УК/КЧИ",
        "Удаляет сохранённые вручную коэффициенты и возвращает использование статистики.",
    )
    GuideSubtitle("Рекомендация в форме дневника")
    GuideDefinition(
        "На еду без коррекции сахара",
        "ХЕ × УК с ограниченной исторической поправкой. Целевой сахар и IOB эту часть не уменьшают.",
    )
    GuideDefinition(
        "Итого с сахаром и IOB",
        "Доза еды + max(0, коррекция сахара − IOB). Активный инсулин вычитается только из коррекции.",
    )
    GuideDefinition(
        "Строка расчёта",
        "Использованные ХЕ, УК, коррекция до вычитания, IOB и коррекция после IOB.",
    )
    GuideDefinition(
        "Экспериментальная оценка",
        "Теневой персональный расчёт по истории продуктов. Если покрытие недостаточно, он не заменяет число прочерком и не отменяет базовую оценку по ХЕ и УК.",
    )
    GuideDefinition(
        "Поздняя доколка",
        "Время повторно проверить CGM, тренд и IOB, а не команда автоматически сделать укол.",
    )
    GuideDefinition(
        "Похожих эпизодов",
        "Объём истории, реально поддерживающей рекомендацию выбранного состава.",
    )
    GuideDefinition(
        "Уверенность",
        "Доля надёжности доступных профилей ингредиентов; это не гарантия результата.",
    )
    GuideBullet("Пересчитывайте коэффициенты после новых записей или изменения продуктов и блюд.")
    GuideBullet("Проверьте целевой сахар и источники УК/КЧИ.")
    GuideBullet("Внесите сахар, состав и точный вес, затем дождитесь карточки оценки.")
    GuideBullet("Сопоставьте оценку с CGM, трендом, IOB, активностью и индивидуальным планом лечения.")
}

/**
 * Of the sections in this file, only 01, 07 and 09 pass initiallyOpen = true, and the others take
 * GuideSection's default. Sections 07 and 09 are also the only ones that set an accent.
 */
internal val mealRetrospectiveSection: @Composable LazyItemScope.() -> Unit = {
                GuideSection(
                    "07",
                    "ПЕРСОНАЛЬНАЯ РЕТРОСПЕКТИВА",
                    "Еда и инсулин",
                    initiallyOpen = true,
                    accent = GuideMint,
                    content = mealRetrospectiveContent,
                )
            }

/**
 * The value 1 ХЕ = 12 g here must match the divisor in the "Хлебные единицы" formula of section
 * 03.
 */
internal val glossaryContent: @Composable () -> Unit = {
    GuideDefinition(
        "ХЕ",
        "Хлебная единица; в приложении 1 ХЕ = 12 г углеводов.",
    )
    GuideDefinition(
        "БЖУ",
        "Белки, жиры и углеводы продукта или блюда.",
    )
    GuideDefinition(
        "ГИ",
        "Гликемический индекс — ориентир скорости влияния углеводов на сахар.",
    )
    GuideDefinition(
        "УК",
        "Количество единиц быстрого инсулина на одну ХЕ.",
    )
    GuideDefinition(
        "КЧИ",
        "Ожидаемое снижение сахара от одной единицы инсулина.",
    )
    GuideDefinition(
        "IOB",
        "Активный инсулин от недавних введений, действие которого ещё не завершилось.",
    )
    GuideDefinition(
        "CGM",
        "Непрерывный мониторинг глюкозы.",
    )
    GuideDefinition(
        "Δ",
        "Изменение показателя: конечное значение минус начальное.",
    )
}

/**
 * Section 08 wraps the glossary with the default open state and accent. The terms show in the
 * order their GuideDefinition calls appear in the body; there is no sorting.
 */
internal val glossarySection: @Composable LazyItemScope.() -> Unit = {
                GuideSection("08", "СЛОВАРЬ", "Полезные термины", content = glossaryContent)
            }

/**
 * GuideYellow marks cautions throughout this file: the credentials notice, this medical
 * disclaimer, section 09's accent and the closing notice. GuideCyan marks notes about background
 * calculations and which records are used.
 */
internal val safetyContent: @Composable () -> Unit = {
    GuideNotice(
        text = "Расчёты приложения — вспомогательная аналитика, а не медицинское назначение и не автоматическая команда на введение инсулина.",
        badge = GuideYellow,
    )
    GuideBullet("Перед решением проверяйте текущее значение CGM, тренд и активный инсулин.")
    GuideBullet("Учитывайте физическую активность, болезнь, стресс и обстоятельства вне дневника.")
    GuideBullet("При симптомах гипогликемии или расхождении самочувствия с CGM действуйте по согласованному с врачом плану.")
    GuideBullet("Изменения схемы инсулинотерапии обсуждайте с лечащим специалистом.")
}

/**
 * Uses named arguments like section 01, so each value stays bound to the right parameter whatever
 * order GuideSection declares them in. It sets both initiallyOpen and a yellow accent, matching
 * the colour of the notice inside.
 */
internal val safetySection: @Composable LazyItemScope.() -> Unit = {
                GuideSection(
                    number = "09",
                    eyebrow = "БЕЗОПАСНОСТЬ",
                    title = "Важно помнить",
                    initiallyOpen = true,
                    accent = GuideYellow,
                    content = safetyContent,
                )
            }

/**
 * Three paragraphs and no subtitle, so this body gives its card no heading line, unlike the other
 * three card bodies. The last paragraph repeats the statement about one account and shared server
 * data made in section 06.
 */
internal val projectStoryContent: @Composable () -> Unit = {
    GuideParagraph("Со временем простой дневник превратился в систему, объединяющую записи, данные непрерывного мониторинга глюкозы, анализ показателей и инструменты повседневного контроля.")
    GuideParagraph("Главная цель — помогать видеть общую картину, а не отдельные измерения, и аккуратно соединять сахар, питание и фактически введённый инсулин.")
    GuideParagraph("Веб-версия и Android используют одну учётную запись и общие серверные данные: изменения синхронизируются между устройствами.")
}

/**
 * Cards carry no number, eyebrow or title. GuideCard is given only a content body, so any heading
 * has to come from a GuideSubtitle inside it.
 */
internal val projectStoryCard: @Composable LazyItemScope.() -> Unit = {
                GuideCard(projectStoryContent)
            }

/**
 * With a RowScope receiver, this value holds only the label for a row-based slot such as a button,
 * and it defines no action.
 */
internal val openWebsiteButton: @Composable RowScope.() -> Unit = {
    Text("Открыть dia1.example")
}

/**
 * Another label-only RowScope value. The button that places it decides what a tap does, and the
 * text itself names no contact.
 */
internal val contactAdminButton: @Composable RowScope.() -> Unit = {
    Text("Написать администратору")
}

/**
 * A subtitle followed by five bullets, shown in call order. The list is the same for every user
 * and does not change with which personal features the administrator has switched on.
 */
internal val capabilitiesContent: @Composable () -> Unit = {
    GuideSubtitle("Что умеет система")
    GuideBullet("Ведение дневника диабета и отдельный учёт инсулина.")
    GuideBullet("Расчёт углеводов и хлебных единиц по продуктам и блюдам.")
    GuideBullet("Получение и визуализация данных CGM.")
    GuideBullet("Статистика, персональная ретроспектива еды и прогноз сахара.")
    GuideBullet("Защищённая интеграция с внешними источниками и Home Assistant.")
}

/**
 * Wraps capabilitiesContent as a list item. Like every card here, it carries no section number and
 * does not count in the 01 to 09 sequence.
 */
internal val capabilitiesCard: @Composable LazyItemScope.() -> Unit = {
                GuideCard(capabilitiesContent)
            }

/**
 * The card form of the access rules: a subtitle, then one paragraph on what is open at once and
 * what needs the administrator, and one on where to send the request.
 */
internal val personalAccessContent: @Composable () -> Unit = {
    GuideSubtitle("Доступ к персональным функциям")
    GuideParagraph("Дневник, график, справочники и базовая статистика доступны сразу. Прогноз сахара, обучение моделей и персональный анализ еды включаются администратором после накопления не менее 30 дней собственной истории CGM.")
    GuideParagraph("Запрос можно отправить в разделе «Обратная связь», выбрав категорию «Доступ к функциям», или на support@dia1.example.")
}

/**
 * Wraps personalAccessContent as a standalone list item with no header of its own beyond the
 * subtitle inside.
 */
internal val personalAccessCard: @Composable LazyItemScope.() -> Unit = {
                GuideCard(personalAccessContent)
            }

/**
 * GuideDefinition takes its two strings positionally, term first and description second, as
 * everywhere in this file. Swapping them would still compile but would show the description in the
 * term's place.
 */
internal val technologiesContent: @Composable () -> Unit = {
    GuideSubtitle("Технологии")
    GuideDefinition("Сервер", "Python, Django, PostgreSQL, Docker и Gunicorn.")
    GuideDefinition("Аналитика", "XGBoost и CatBoost для персонального прогноза сахара.")
    GuideDefinition("Android", "Нативное приложение на Kotlin и Jetpack Compose без WebView.")
    GuideDefinition(
        "Фоновые процессы",
        "CGM и тяжёлые расчёты обслуживаются раздельно: обучение не блокирует обновление сахара, а состояние задач контролируется сервером.",
    )
    GuideDefinition(
        "Интеграции",
        "Home Assistant использует отдельный защищённый токен без пользовательского пароля.",
    )
    GuideDefinition("Принцип", "Практическое решение развивается небольшими проверяемыми шагами на основе реального опыта использования.")
}

/**
 * Wraps technologiesContent. The four card values differ only in the body they pass to GuideCard.
 */
internal val technologiesCard: @Composable LazyItemScope.() -> Unit = {
                GuideCard(technologiesContent)
            }

/**
 * This notice is an item of its own rather than the content of a section or card, so it shows
 * without any header and cannot be collapsed.
 */
internal val treatmentDecisionNotice: @Composable LazyItemScope.() -> Unit = {
                GuideNotice(
                    text = "DIA-1 помогает анализировать данные, но решения о лечении всегда остаются за человеком и его медицинским специалистом.",
                    badge = GuideYellow,
                )
            }

/**
 * Sizes in sp follow the user's system font scale, so this label can render larger than the
 * nominal 10.
 */
internal val guideBackToDiaryButton: @Composable RowScope.() -> Unit = {
                            Text("← Дневник", fontSize = 10.sp)
                        }
