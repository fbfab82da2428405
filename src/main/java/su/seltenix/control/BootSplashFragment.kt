package su.seltenix.control

import android.animation.ValueAnimator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.fragment.app.Fragment
import kotlin.random.Random

// Стартовый экран: выбор языка, слоган, фразы загрузки и журнал строк.
class BootSplashFragment : Fragment(R.layout.fragment_boot) {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var bootColumn: View
    private lateinit var journalBox: View
    private lateinit var tvPhrase: TextView
    private lateinit var tvPercent: TextView
    private lateinit var pbBoot: ProgressBar
    private lateinit var rowsContainer: LinearLayout
    private var bootElements = ArrayList<View>()

    // Вью фазы языка, слогана и быстрого запуска.
    private lateinit var langRow: View
    private lateinit var tvSlogan: TextView
    private lateinit var tvQuickMsg: TextView
    private lateinit var btnQuickLaunch: View
    private var quickMode = false   // запуск как настроился: без полосы и журнала
    private var langChosen = false
    /**
     * Used when no language is picked within LANG_DEFAULT_DELAY_MS. It takes the device locale,
     * falling back to ru.
     */
    private val langDefaultRun = Runnable { chooseLang(defaultLang()) }
    private var chaser: ValueAnimator? = null
    private var phraseIdx = 0
    private var nextLine = 0
    private var finished = false
    private var journalStarted = false
    private var pathSeen = false      // кандидат пути выбран
    private var pathHintShown = false
    private var targetProgress = BootStages.STAGE_START

    private data class JournalLine(val textRes: Int, val event: String)

    private val lines = arrayOf(
        JournalLine(R.string.boot_line_connected,   EV_CONNECTED),
        JournalLine(R.string.boot_line_probed,      EV_PROBE),
        JournalLine(R.string.boot_line_synced,      EV_GREET),
        JournalLine(R.string.boot_line_crypto,      EV_CONNECTED),
        JournalLine(R.string.boot_line_env,         EV_PROBE),
        JournalLine(R.string.boot_line_hardware,    EV_LOCAL),     // только локальная проверка оборудования
        JournalLine(R.string.boot_line_limits,      EV_CONNECTED)
    )

    // Цепочка фраз с рандомной паузой 1–3 сек между фразами; пока связи нет — честная строка ожидания.
    private val phrases = intArrayOf(
        R.string.boot_phrase_1, R.string.boot_phrase_2, R.string.boot_phrase_3,
        R.string.boot_phrase_4, R.string.boot_phrase_5
    )
    /**
     * Filled once in onViewCreated. phrasePauses[i] is the wait after showing phrase i.
     */
    private val phrasePauses = LongArray(phrases.size)

    // Итог проверки оборудования — для строки «железо и оборудование».
    private var equipmentOk = true
    private var equipmentNote = ""

    /**
     * Indexed in parallel with lines. Row i and check i belong to lines[i].
     */
    private val checks = ArrayList<TextView>(BootStages.LINE_COUNT)
    private val rows = ArrayList<LinearLayout>(BootStages.LINE_COUNT)

    // Уже свершившиеся bridge-события (хранилище + те, что пришли во время splash).
    private val doneEvents = HashSet<String>()

    private companion object {
        // Сколько держим быстрый попап перед входом в чат (мс).
        const val QUICK_HOLD_MS = 2500L
        // Фаза языка: дефолт из локали устройства + анимация слогана.
        const val LANG_DEFAULT_DELAY_MS = 3000L
        const val SLOGAN_FADE_MS = 300L
        const val SLOGAN_HOLD_MS = 2000L
        const val MIN_SDK = 26                         // ниже — заметка в строке оборудования
        const val MIN_FREE_BYTES = 200L * 1024 * 1024  // < 200 МБ свободной памяти — заметка в строке оборудования
        const val TOTAL_TIMEOUT_MS = 40_000L    // потолок: дальше — веду в чат как есть
        const val NO_LINK_TIMEOUT_MS = 25_000L  // к этому времени нет connected — уходим в чат
        const val RETRY_HINT_DELAY_MS = 1500L   // с этой задержкой стартует периодическая честная фраза
        const val PATH_HINT_DELAY_MS = 5_000L   // если ещё нет кандидата пути — подсказать, что ищем путь

        // Длительность анимации полосы процентов.
        const val CHASE_MS = 400L

        // Журнал не растёт до экрана: высота плашки не больше этой доли высоты экрана.
        const val JOURNAL_MAX_FRAC = 0.30f

        // Верхний отступ колонки загрузки — эта доля высоты экрана.
        const val JOURNAL_TOP_FRAC = 0.10f

        // Шаг двигается на строку вперёд только после события, тайминг — рандомный, не лесенка.
        const val LINE_PAUSE_MIN_MS = 500L
        const val LINE_PAUSE_MAX_MS = 1500L
        const val PAUSE_AFTER_MS = 3000L
        const val LINE_POLL_MS = 300L   // если строка ещё не готова — проверяем снова через это время

        const val PHRASE_PAUSE_MIN_MS = 1000L
        const val PHRASE_PAUSE_MAX_MS = 3000L

        // событие bridge для BOOT строки
        const val EV_CONNECTED = "connected"
        const val EV_PROBE = "probe"
        const val EV_GREET = "greet"
        const val EV_PONG = "pong"
        const val EV_LOCAL = "local"       // берётся из локальной проверки оборудования
        const val EV_PATH = "path"         // кандидат пути выбран
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val act = requireActivity() as MainActivity
        bootColumn = view.findViewById(R.id.bootColumn)
        journalBox = view.findViewById(R.id.journalBox)
        tvPhrase = view.findViewById(R.id.tvBootPhrase)
        tvPercent = view.findViewById(R.id.tvBootPercent)
        pbBoot = view.findViewById(R.id.pbBoot)
        rowsContainer = view.findViewById(R.id.journalRows)
        langRow = view.findViewById(R.id.langRow)
        tvSlogan = view.findViewById(R.id.tvSlogan)
        tvQuickMsg = view.findViewById(R.id.tvQuickMsg)
        btnQuickLaunch = view.findViewById(R.id.btnQuickLaunch)
        bootElements = arrayListOf(
            view.findViewById(R.id.tvJournalTitle),
            journalBox,
            view.findViewById(R.id.tvBootTitle),
            tvPhrase,
            view.findViewById(R.id.bootScaleBlock),
            tvPercent
        )
        val prefs = Prefs(requireContext())
        quickMode = prefs.quickLaunch()
        btnQuickLaunch.setOnClickListener { enableQuickLaunch() }
        // Язык уже выбран — слоган, потом загрузка (в быстром режиме — сразу в чат).
        // Первый запуск: сначала выбор языка (дефолт из локали через 3с), потом слоган.
        if (!prefs.appLang().isBlank()) beginSlogan() else {
            beginLanguagePhase()
            handler.postDelayed(langDefaultRun, LANG_DEFAULT_DELAY_MS)
        }
        // Журнал не выезжает за проценты — принудительная верхняя граница высоты плашки.
        view.post {
            val h = view.height
            if (h > 0) {
                val columnLp = bootColumn.layoutParams as? FrameLayout.LayoutParams
                if (columnLp != null) {
                    // For example, a 2000 px tall view gives a 200 px top margin.
                    columnLp.topMargin = (h * JOURNAL_TOP_FRAC).toInt()
                    bootColumn.layoutParams = columnLp
                }
            }
            // Called even when h is 0. capJournalBox then returns without change.
            capJournalBox(h)
        }
        // Реальная проверка оборудования ДО анимации.
        val am = requireContext().getSystemService(android.content.Context.ACTIVITY_SERVICE)
            as? android.app.ActivityManager
        // If ActivityManager is unavailable, MemoryInfo keeps its default availMem of 0, so memOk
        // is false.
        val mi = android.app.ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
        val sdkOk = Build.VERSION.SDK_INT >= MIN_SDK
        // Integer division floors: 209,715,199 bytes gives 199 MB. MIN_FREE_BYTES is 209,715,200.
        val freeMb = mi.availMem / (1024 * 1024)
        val memOk = mi.availMem >= MIN_FREE_BYTES
        // Заметка в строку оборудования идёт ТОЛЬКО если реально есть что сказать.
        equipmentOk = sdkOk && memOk
        // Stays empty when both checks pass. revealLine appends the note only when it is
        // non-empty.
        equipmentNote = if (equipmentOk) "" else buildString {
            val parts = ArrayList<String>()
            if (!sdkOk) parts.add("Android ${Build.VERSION.SDK_INT} < $MIN_SDK")
            if (!memOk) parts.add(getString(R.string.boot_note_mem, freeMb))
            // Показываем, что именно проверено.
            append(getString(R.string.boot_note_checked, parts.joinToString(", ")))
        }
        // Строки журнала — создаём вручную
        lines.forEach { line ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            val tv = TextView(requireContext()).apply {
                text = getString(line.textRes)
                typeface = android.graphics.Typeface.MONOSPACE
                textSize = 12f
                setTextColor(ContextCompat.getColor(requireContext(), R.color.boot_text))
            }
            val check = TextView(requireContext()).apply {
                text = "✓"
                textSize = 12f
                setTextColor(ContextCompat.getColor(requireContext(), R.color.boot_check))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { leftMargin = (8 * resources.displayMetrics.density).toInt() }
            }
            row.addView(tv)
            row.addView(check)
            // INVISIBLE rather than GONE, so hidden rows still take space and capJournalBox
            // measures the full journal height.
            row.visibility = View.INVISIBLE
            rowsContainer.addView(row)
            rows.add(row)
            checks.add(check)
        }

        // Повторно ограничиваем высоту журнала после добавления строк.
        capJournalBox(view.height)

        // Берём уже произошедшие события из Activity, подписываемся на дальнейшие.
        act.seenBootEvents().forEach { doneEvents.add(it) }
        act.setBootEventListener { ev ->
            view.post {
                // Events that arrive after the splash finished or the view was destroyed are
                // dropped.
                if (finished) return@post
                // A path event only sets pathSeen and is not added to doneEvents, so no journal
                // row ever waits on it.
                if (ev == EV_PATH) { pathSeen = true; return@post }
                doneEvents.add(ev)
                // pong означает, что probe уже прошёл — закрываем и его строку журнала
                if (ev == EV_PONG || ev == EV_GREET) doneEvents.add(EV_PROBE)
            }
        }

        // Паузы между фразами — случайные, 1–3 с, соседние не совпадают.
        var prev = -1L
        for (i in phrasePauses.indices) {
            var p: Long
            // The do-while redraws until the value differs from the previous one, so adjacent
            // phrase pauses are never equal. The upper bound gets +1 because nextLong excludes it,
            // which makes the range 1000–3000 ms inclusive.
            do { p = Random.nextLong(PHRASE_PAUSE_MIN_MS, PHRASE_PAUSE_MAX_MS + 1) } while (p == prev)
            phrasePauses[i] = p
            prev = p
        }

        // Кнопки выбора языка.
        mapOf(
            R.id.btnLangRu to "ru",
            R.id.btnLangEn to "en",
            R.id.btnLangZh to "zh",
            R.id.btnLangHi to "hi"
        ).forEach { (id, code) -> view.findViewById<View>(id).setOnClickListener { chooseLang(code) } }

        bindSiteLinks(view)

        // Жёсткие таймауты — splash НИКОГДА не держит: 40с или готовность.
        handler.postDelayed({ finishToChat() }, TOTAL_TIMEOUT_MS)
        // Нет connected к NO_LINK_TIMEOUT_MS — всё равно открываем чат.
        handler.postDelayed({ if (!finished && !doneEvents.contains(EV_CONNECTED)) finishToChat() }, NO_LINK_TIMEOUT_MS)
        // Периодически показываем честную фразу, пока строка журнала ждёт события.
        handler.postDelayed(retryTick, RETRY_HINT_DELAY_MS)
        // Если к PATH_HINT_DELAY_MS так и нет кандидата пути — честно сказать, что именно ещё не ясно.
        handler.postDelayed(pathHintTick, PATH_HINT_DELAY_MS)
    }

    private val revealTick: Runnable = object : Runnable {
        override fun run() {
            if (finished) return
            if (nextLine >= lines.size) return
            // The row is not ready, so poll again in LINE_POLL_MS without advancing. nextLine
            // grows only after a reveal, so rows always appear in array order.
            if (!lineReady(nextLine)) { handler.postDelayed(this, LINE_POLL_MS); return }
            revealLine(nextLine)
            nextLine++
            if (nextLine >= lines.size) handler.postDelayed({ finishToChat() }, PAUSE_AFTER_MS)
            else {
                val pause = Random.nextLong(LINE_PAUSE_MIN_MS, LINE_PAUSE_MAX_MS + 1)
                handler.postDelayed(this, pause)
            }
        }
    }

    private val retryTick: Runnable = object : Runnable {
        override fun run() {
            if (finished) return
            // Пока текущая строка ещё ждёт ответа — фраза всегда честная, не из игровой цепочки.
            if (journalStarted && nextLine < lines.size && !lineReady(nextLine)) {
                tvPhrase.text = honestPhrase()
            }
            // Reschedules itself every second until finished or until the handler is cleared.
            handler.postDelayed(this, 1_000L)
        }
    }

    private val pathHintTick = Runnable {
        if (!finished && !pathSeen) pathHintShown = true
    }

    override fun onDestroyView() {
        finished = true
        // Clears every pending runnable: timeouts, ticks, slogan end, phrase step and line
        // polling. finished is set first, so lambdas already queued through view.post return
        // early.
        handler.removeCallbacksAndMessages(null)
        chaser?.cancel()
        (activity as? MainActivity)?.setBootEventListener(null)
        super.onDestroyView()
    }

    // Системный язык; если не из поддержанных — ru.
    private fun defaultLang(): String {
        val sys = ConfigurationCompat.getLocales(resources.configuration)[0]?.language
        // sys is non-null here because null is not in the set.
        return if (sys in setOf("ru", "en", "zh", "hi")) sys!! else "ru"
    }

    // Первый запуск: показываем только плашку выбора языка, всё остальное спрятано.
    private fun beginLanguagePhase() {
        bootElements.forEach { it.visibility = View.INVISIBLE }
        langRow.visibility = View.VISIBLE
    }

    // Выбор/дефолт языка: сохранить → попытаться применить локаль.
    // Если applyLocale сработал — дальше здесь не идём.
    private fun chooseLang(code: String) {
        // Guards against a button tap and the default timer both applying a language. The
        // removeCallbacks below cancels the pending default.
        if (langChosen) return
        langChosen = true
        handler.removeCallbacks(langDefaultRun)
        val prefs = Prefs(requireContext())
        prefs.saveAppLang(code)
        // Флаг «язык только что применён».
        prefs.splashPending = true
        val act = activity as? MainActivity
        if (act?.applyLocale(code) == true) return
        // Запасной путь: применить не вышло — просто показываем загрузку на выбранном языке.
        prefs.splashPending = false
        beginSlogan()
    }

    private fun beginSlogan() {
        langRow.visibility = View.GONE
        tvSlogan.alpha = 0f
        tvSlogan.visibility = View.VISIBLE
        tvSlogan.animate().alpha(1f).setDuration(SLOGAN_FADE_MS)
            .setInterpolator(DecelerateInterpolator()).start()
        // endSlogan runs after fade plus hold: 300 + 2000 = 2300 ms.
        handler.postDelayed({ endSlogan() }, SLOGAN_FADE_MS + SLOGAN_HOLD_MS)
    }

    private fun endSlogan() {
        tvSlogan.animate().alpha(0f).setDuration(SLOGAN_FADE_MS)
            .withEndAction { tvSlogan.visibility = View.GONE }.start()
        if (quickMode) startQuickMode() else {
            bootElements.forEach { it.visibility = View.VISIBLE }
            btnQuickLaunch.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.linksRow)?.visibility = View.VISIBLE
            startBootFlow()
        }
    }

    // Быстрый вход: только сообщение, без полосы и журнала; через QUICK_HOLD_MS — в чат.
    private fun startQuickMode() {
        bootElements.forEach { it.visibility = View.GONE }
        btnQuickLaunch.visibility = View.GONE
        view?.findViewById<View>(R.id.linksRow)?.visibility = View.GONE
        tvQuickMsg.visibility = View.VISIBLE
        (activity as? MainActivity)?.let {
            // Only set when still 0, so an earlier start time is kept.
            if (it.splashStartMs == 0L) it.splashStartMs = System.currentTimeMillis()
            it.log(LogType.SERVER, "Быстрый запуск: заставка без полосы и журнала")
        }
        handler.postDelayed({ finishToChatQuick() }, QUICK_HOLD_MS)
    }

    // Кнопка внизу заставки: запомнить и стартовать быстро.
    private fun enableQuickLaunch() {
        Prefs(requireContext()).saveQuickLaunch(true)
        quickMode = true
        // Drops every pending runnable, including both timeouts, the slogan end and the phrase and
        // journal ticks. From here only QUICK_HOLD_MS leads to the chat.
        handler.removeCallbacksAndMessages(null)
        // Reset so finishToChatQuick is not blocked if the normal flow had already set finished.
        finished = false          // заново разрешаем завершение заставки
        startQuickMode()
    }

    // Быстрый вход завершён — в чат, без поллинга журнала (его просто нет).
    private fun finishToChatQuick() {
        if (finished) return
        finished = true
        (activity as? MainActivity)?.let { if (it.splashEndMs == 0L) it.splashEndMs = System.currentTimeMillis() }
        // finished is set before this check, so even without a view a second call is ignored.
        val v = view ?: return
        v.animate().alpha(0f).setDuration(400)
            .withEndAction { (activity as? MainActivity)?.onQuickSplashFinished() }.start()
    }

    private fun bindSiteLinks(view: View) {
        val act = requireActivity() as MainActivity
        mapOf(
            R.id.tvLinkCom to "https://site-com.example",
            R.id.tvLinkRu to "https://site-ru.example",
            R.id.tvLinkOnline to "https://site-online.example"
        ).forEach { (id, url) -> view.findViewById<View>(id)?.setOnClickListener { act.openExternal(url) } }
    }

    private fun startBootFlow() {
        // Стартовая фраза цепочки сразу.
        tvPhrase.text = getString(phrases[0])
        targetProgress = BootStages.STAGE_START
        pbBoot.progress = BootStages.STAGE_START
        tvPercent.text = "${BootStages.STAGE_START}%"
        (requireActivity() as MainActivity).setSplashPercent(BootStages.STAGE_START)
        // With the link already up, the first step runs after 100 ms instead of phrasePauses[0].
        if (doneEvents.contains(EV_CONNECTED)) handler.postDelayed(phraseStep, 100)   // линк уже встал — поехали
        else handler.postDelayed(phraseStep, phrasePauses[0])                         // ждём коннект
    }

    // Пузыри крутятся по рандомной паузе 1–3с между фразами подряд, пока ждём bridge-событий.
    // Цепочка честная: когда коннект ещё не произошёл — вставляет строку ожидания, а не игровую фразу.
    private val phraseStep: Runnable = object : Runnable {
        override fun run() {
            if (finished) return
            // phrases[0] is shown by startBootFlow, so steps advance to indices 1..4. When the
            // index reaches the last one, the next run starts the journal instead.
            if (phraseIdx >= phrases.size - 1) {
                // Цепочка кончилась — идём в журнал.
                startJournal()
                return
            }
            // Связи ещё нет — честная строка ожидания, проверяем снова через секунду.
            if (!doneEvents.contains(EV_CONNECTED)) {
                showPhrase(honestPhrase())
                handler.postDelayed(this, 1000L)
                return
            }
            // Связь уже есть — показываем следующую фразу цепочки.
            phraseIdx++
            showPhrase(getString(phrases[phraseIdx]))
            raiseTarget(BootStages.percentForPhrase(phraseIdx))
            handler.postDelayed(this, phrasePauses[phraseIdx])
        }
    }

    // Журнал не растёт до экрана: высота плашки — высота строк, но не больше этой доли высоты экрана.
    private fun capJournalBox(screenH: Int) {
        // Height is 0 before layout, so nothing is capped.
        if (screenH <= 0) return
        // Posted so rowsContainer has its measured height after rows were added. For example, a
        // 2000 px screen caps the box at 600 px, and wanted is the rows' height plus 6 dp of
        // padding.
        rowsContainer.post {
            val maxH = (screenH * JOURNAL_MAX_FRAC).toInt()
            val wanted = rowsContainer.height + (6 * resources.displayMetrics.density).toInt()
            journalBox.layoutParams.height = minOf(wanted, maxH)
            journalBox.layoutParams = journalBox.layoutParams
        }
    }

    // Процент только растёт.
    private fun raiseTarget(t: Int) {
        val nt = maxOf(targetProgress, t)
        // Also compares against the bar's current value. If it is already at or past nt, nothing
        // animates and targetProgress stays unchanged.
        if (nt <= pbBoot.progress) return
        targetProgress = nt
        animateProgressTo(nt)
    }

    private fun animateProgressTo(to: Int) {
        // The running animator is cancelled so two animations never fight. The new one starts from
        // the bar's current value.
        chaser?.cancel()
        ValueAnimator.ofInt(pbBoot.progress, to).apply {
            duration = CHASE_MS
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                val p = it.animatedValue as Int
                pbBoot.progress = p
                tvPercent.text = "$p%"
            }
        }.also { chaser = it; it.start() }
    }

    private fun showPhrase(text: String) {
        tvPhrase.text = text
        tvPhrase.alpha = 0f
        tvPhrase.animate().alpha(1f).setDuration(260).setInterpolator(DecelerateInterpolator()).start()
    }

    // Честная строка ожидания — то, что реально происходило, вместо игровой фразы.
    // Отличает «ещё ищем путь» от «ещё нет связи» и «связь есть, ждём ответа».
    private fun honestPhrase(): String = when {
        !pathSeen && pathHintShown -> pathHintText   // 5с так и не дошли до кандидата пути
        !doneEvents.contains(EV_CONNECTED) -> getString(R.string.boot_retry)
        else -> getString(R.string.boot_waiting)
    }

    // Текст подсказки про поиск пути.
    private val pathHintText: String
        get() = getString(R.string.boot_path_hint)

    private fun startJournal() {
        if (finished || journalStarted) return
        journalStarted = true
        revealTick.run()
    }

    // Можно печатать очередную строку? Строка local готова сразу (проверка сделана до анимации);
    // остальные — когда пришло их bridge-событие.
    private fun lineReady(i: Int): Boolean =
        if (lines[i].event == EV_LOCAL) true
        else doneEvents.contains(lines[i].event)

    private fun revealLine(i: Int) {
        val row = rows[i]
        var txt = getString(lines[i].textRes)
        if (lines[i].event == EV_LOCAL && equipmentNote.isNotEmpty()) txt += equipmentNote
        // Index 3 is the crypto row in lines. Reordering lines changes which row gets this note,
        // which is added only on API below 23.
        if (i == 3 && Build.VERSION.SDK_INT < 23) txt += getString(R.string.boot_note_legacy)
        (row.getChildAt(0) as TextView).text = txt
        row.visibility = View.VISIBLE
        row.alpha = 0f
        row.animate().alpha(1f).setDuration(220).start()
        if (lines[i].event == EV_LOCAL && !equipmentOk) {
            checks[i].visibility = View.GONE      // оборудование не прошло — без галочки
        }
        raiseTarget(BootStages.percentForLine(i))
        (activity as? MainActivity)?.setSplashPercent(BootStages.percentForLine(i))
    }

    private fun finishToChat() {
        if (finished) return
        finished = true
        (activity as? MainActivity)?.let { if (it.splashEndMs == 0L) it.splashEndMs = System.currentTimeMillis() }
        // finished is set before this check, so even without a view a later timeout cannot rerun
        // this. The fade lasts 500 ms, then onSplashFinished.
        val v = view ?: return
        v.animate().alpha(0f).setDuration(500).withEndAction {
            (activity as? MainActivity)?.onSplashFinished()
        }.start()
    }
}
