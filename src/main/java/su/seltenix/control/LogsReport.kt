/*
 * Builds a plain-text support report followed by a JSON copy of the same data, then masks
 * secret-like fragments and trims the result to a byte limit. Callers first turn chat messages
 * into ChatEvent records with chatEventsOf, which keeps an event description and sizes but not
 * message bodies. They then pass those records, key–value sections and journal entries to build.
 * build writes the sections in a fixed order, appends the JSON block and finishes with maskSecrets
 * followed by capBytes. Every visible label comes from T.txt with a built-in default, so the
 * wording follows whatever strings T resolves.
 */
package su.seltenix.control

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Сборка отчёта «Отчёт для поддержки»: формат, маскирование секретов,
 * ограничение размера, журнал и сворачивание чата в события.
 * Финальный прогон [maskSecrets] страхует от случайного появления
 * ключа/пароля в любой строке.
 */
object LogsReport {

    /** Лимит размера полного отчёта (UTF-8). */
    const val MAX_BYTES = 256 * 1024

    /** Сколько последних строк журнала войдёт в отчёт. */
    private const val JOURNAL_MAX = 100

    /** Сколько последних событий чата войдёт в отчёт. */
    private const val CHAT_EVENTS_MAX = 50

    /**
     * One chat event: time in epoch milliseconds, which build formats as HH:mm:ss, and a
     * description without the message body.
     */
    data class ChatEvent(val timeMs: Long, val text: String)

    /**
     * maskSecrets applies these in list order and replaces each whole match, including a
     * "password="/"api_key=" label. Value parts stop at whitespace, and the first two patterns
     * need at least 4 characters after the prefix, so "sk-ab" is left as is.
     */
    private val SECRET_PATTERNS = listOf(
        Regex("""sk-[A-Za-z0-9_-]{4,}"""),
        Regex("""(?i)bearer\s+[A-Za-z0-9._~+/=-]{4,}"""),
        Regex("""(?i)(?:password|passwd|пароль)\s*[=:]\s*\S+"""),
        Regex("""(?i)(?:api[_-]?key|apikey)\s*[=:]\s*\S+"""),
    )

    /**
     * Read through T.txt on every access, so masking always uses the currently resolved text.
     */
    private val secretMask: String
        get() = T.txt("logs_mask", "[СКРЫТО]")

    /** Страховка: замаскировать секретоподобные фрагменты
     *  (`sk-…`, `Bearer …`, `password=…`, `api_key=…`). */
    fun maskSecrets(s: String): String {
        // Each pattern runs on the output of the previous one; e.g. "Authorization: Bearer
        // abcd1234" becomes "Authorization: " followed by the mask.
        var r = s
        for (re in SECRET_PATTERNS) r = r.replace(re, secretMask)
        return r
    }

    /** Короткий хеш (SHA-256, первые 4 байта — 8 hex-символов). */
    fun deviceHash(seed: ByteArray): String {
        // Only the first 4 of the 32 digest bytes are used. For Byte arguments %02x prints the
        // unsigned value, so each byte gives exactly two hex digits (0xAB → "ab") and the result
        // is always 8 characters.
        val d = MessageDigest.getInstance("SHA-256").digest(seed)
        return d.take(4).joinToString("") { "%02x".format(it) }
    }

    /** Однострочное резюме JSON-метрик хода:
     *  токены/мс/шаги/OCR + прочие ключи. */
    fun metricsSummary(metricsJson: String): String {
        // Blank input, whether empty or whitespace only, means no turns yet and is never parsed.
        if (metricsJson.isBlank()) {
            return T.txt(
                "logs_metrics_none",
                "— (ходов ещё не было)",
            )
        }
        return try {
            val m = JSONObject(metricsJson)
            val parts = ArrayList<String>(4)
            // A known metric is added only when metricsSummaryNum returns text, so a missing or
            // negative value disappears rather than showing as -1.
            metricsSummaryNum(m, "tokens_sum", T.txt("logs_m_tokens", "токенов"))
                .takeIf { it.isNotBlank() }?.let { parts.add(it) }
            metricsSummaryNum(m, "total_ms", T.txt("logs_m_ms", "мс"))
                .takeIf { it.isNotBlank() }?.let { parts.add(it) }
            metricsSummaryNum(m, "steps", T.txt("logs_m_steps", "шагов"))
                .takeIf { it.isNotBlank() }?.let { parts.add(it) }
            metricsSummaryNum(m, "ocr_chars", T.txt("logs_m_ocr", "знаков OCR"))
                .takeIf { it.isNotBlank() }?.let { parts.add(it) }
            // Keys other than these four are appended raw as key=value after the known ones; e.g.
            // {"steps":3,"model":"m"} gives "3 шагов, model=m" with the default suffix. A known
            // key with a bad value is not shown anywhere.
            val known = setOf("tokens_sum", "total_ms", "steps", "ocr_chars")
            val keys = m.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                if (k in known) continue
                parts.add("$k=${m.opt(k)}")
            }
            // Empty only when no other keys exist and every known one was absent or negative, e.g.
            // {} or {"steps":-1}.
            if (parts.isEmpty()) T.txt("logs_metrics_empty", "— (метрик нет)")
            else parts.joinToString(", ")
        } catch (e: Exception) {
            // Битый JSON — показываем обрезанный оригинал, не падаем.
            metricsJson.take(120)
        }
    }

    private fun metricsSummaryNum(m: JSONObject, key: String, suffix: String): String {
        if (!m.has(key)) return ""
        // optLong falls back to -1 when the value cannot be read as a number, so non-numeric
        // values and any negative number give "".
        val v = m.optLong(key, -1L)
        return if (v >= 0) "$v $suffix" else ""
    }

    /** Ограничить итоговый размер до [max] байт, сохранив начало и конец
     *  отчёта; середина заменяется пометкой об обрезке. */
    fun capBytes(s: String, max: Int = MAX_BYTES): String {
        // The limit counts UTF-8 bytes, not characters: each Cyrillic letter takes 2 bytes.
        val b = s.toByteArray(Charsets.UTF_8)
        if (b.size <= max) return s
        val note = T.txt(
            "logs_capped",
            "\n[лог обрезан до лимита 256 КиБ]\n",
        )
        val noteBytes = note.toByteArray(Charsets.UTF_8).size
        // Half of what remains after the note goes to each end; e.g. max 1000 and a 40-byte note
        // give keep 480, and 480 + 40 + 480 = 1000 bytes.
        val keep = (max - noteBytes) / 2
        // If the note alone uses the whole budget, only the note is returned.
        if (keep <= 0) return note
        // Разрез посреди многобайтового символа может дать в UTF-8 итог
        // чуть больше лимита — тогда уменьшаем keep и пробуем снова.
        var currentKeep = keep
        while (currentKeep > 0) {
            // Decoding a slice that splits a multibyte character turns the broken bytes into
            // U+FFFD, which is 3 bytes in UTF-8. That is how the joined string can exceed max even
            // though both slices fit.
            val head = String(b.copyOfRange(0, currentKeep), Charsets.UTF_8)
            val tail = String(b.copyOfRange(b.size - currentKeep, b.size), Charsets.UTF_8)
            val out = "$head$note$tail"
            if (out.toByteArray(Charsets.UTF_8).size <= max) return out
            // Head and tail shrink together by 64 bytes per attempt. If keep drops to 0 or below
            // without fitting, the loop ends and only the note is returned.
            currentKeep -= 64
        }
        return note
    }

    /** Свернуть записи чата в события (время + что произошло) без текстов
     *  сообщений пользователя и агента. */
    fun chatEventsOf(messages: List<ChatStore.ChatMessage>): List<ChatEvent> {
        // Each message maps to exactly one event in input order; trimming to the last
        // CHAT_EVENTS_MAX happens after mapping.
        val evs = messages.map { m ->
            val ph = m.photo
            // Branches are tried top to bottom. A sender other than user, agent or info falls to
            // the last branch, which keeps up to 120 characters of the message text.
            val text = when {
                // A user message with a photo is described by photo size, dimensions and
                // photoState, not by caption length. The size is JPEG bytes divided by 1024 and
                // rounded down, e.g. 153600 bytes → 150 KB.
                m.from == "user" && ph != null ->
                    T.txt(
                        "logs_ev_photo",
                        "отправка фото (JPEG %1\$d КБ, %2\$d×%3\$d, статус: %4\$s)",
                        ph.jpeg.size / 1024,
                        ph.w,
                        ph.h,
                        m.photoState.ifBlank { "—" },
                    )
                m.from == "user" -> {
                    // Queued entries carry ChatStore.OUTBOX_SUFFIX; it is stripped before
                    // counting, so "hi" plus the suffix reports 2 characters with the queued note.
                    val queued = if (m.text.endsWith(ChatStore.OUTBOX_SUFFIX))
                        T.txt("logs_ev_queued", ", из очереди")
                    else ""
                    T.txt(
                        "logs_ev_send",
                        "отправка сообщения (текст %1\$d знаков%2\$s)",
                        m.text.removeSuffix(ChatStore.OUTBOX_SUFFIX).length,
                        queued,
                    )
                }
                // A pending agent entry is reported as typing whatever text has arrived so far.
                m.from == "agent" && m.pending ->
                    T.txt("logs_ev_typing", "приём: агент печатает…")
                m.from == "agent" -> T.txt(
                    "logs_ev_recv",
                    "приём ответа (текст %1\$d знаков%2\$s)",
                    m.text.length,
                    if (m.isError)
                        T.txt("logs_ev_err", ", ошибка")
                    else
                        "",
                )
                m.from == "info" -> T.txt(
                    "logs_ev_info",
                    "раскрыта подсказка",
                )
                else -> T.txt(
                    "logs_ev_other",
                    "событие: %1\$s",
                    m.text.take(120),
                )
            }
            ChatEvent(m.timeMs, text)
        }
        // [takeLast] безопасно и при пустом списке (вернёт пустой список).
        return evs.takeLast(CHAT_EVENTS_MAX)
    }

    /**
     * Собрать отчёт.
     * @param device пары «ключ — значение» про устройство.
     * @param link пары «ключ — значение» про связь.
     * @param splash пары «ключ — значение» про заставку.
     * @param chatEvents события чата (см. [chatEventsOf]).
     * @param server пары «ключ — значение» о последнем ходе чата на сервере.
     */
    fun build(
        generatedAtMs: Long,
        device: List<Pair<String, String>>,
        link: List<Pair<String, String>>,
        splash: List<Pair<String, String>>,
        chatEvents: List<ChatEvent>,
        server: List<Pair<String, String>>,
        journal: List<LogEntry>,
    ): String {
        // Both formatters use the default locale and default time zone; fmt stamps the header and
        // generated_at, tf stamps each chat event.
        val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
        val tf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val sb = StringBuilder(8192)
        sb.append(
            T.txt(
                "logs_report_title",
                "=== Spry Control: отчёт для поддержки ===\n",
            )
        )
        sb.append(
            T.txt(
                "logs_generated",
                "Сгенерирован: ",
            )
        ).append(fmt.format(Date(generatedAtMs))).append("\n\n")
        buildSection(
            sb,
            T.txt("logs_sec_device", "Устройство"),
            device,
        )
        buildSection(
            sb,
            T.txt("logs_sec_link", "Связь"),
            link,
        )
        buildSection(
            sb,
            T.txt("logs_sec_splash", "Заставка"),
            splash,
        )
        // The count shown is chatEvents.size exactly as passed in; build does not trim chat events
        // itself.
        sb.append(
            T.txt(
                "logs_sec_chat",
                "— Чат: последние %1\$d событий (без текстов сообщений) —\n",
                chatEvents.size,
            )
        )
        if (chatEvents.isEmpty()) {
            sb.append(
                T.txt(
                    "logs_no_events",
                    "(нет событий)\n",
                )
            )
        } else {
            for (e in chatEvents) {
                sb.append(tf.format(Date(e.timeMs))).append("  ").append(e.text).append("\n")
            }
        }
        sb.append("\n")
        buildSection(
            sb,
            T.txt("logs_sec_server", "Сервер (последний ход чата)"),
            server,
        )
        // The header shows how many journal lines are actually printed: 30 entries → 30, 250
        // entries → JOURNAL_MAX (100).
        sb.append(
            T.txt(
                "logs_sec_journal",
                "— Журнал приложения (последние %1\$d строк) —\n",
                minOf(journal.size, JOURNAL_MAX),
            )
        )
        for (e in journal.takeLast(JOURNAL_MAX)) {
            sb.append(e.render()).append("\n")
        }
        sb.append("\n")

        // The JSON block repeats the same inputs in machine-readable form, so it also passes
        // through the masking and capping below.
        val json = JSONObject()
        json.put("generated_at", fmt.format(Date(generatedAtMs)))
        json.put("app_version", "0.7.0-beta")
        json.put("app_version_code", 36)
        json.put("device", rowsToJson(device))
        json.put("link", rowsToJson(link))
        json.put("splash", rowsToJson(splash))
        val evArr = JSONArray()
        for (e in chatEvents) {
            evArr.put(JSONObject().put("time", tf.format(Date(e.timeMs))).put("event", e.text))
        }
        json.put("chat_events", evArr)
        json.put("server", rowsToJson(server))
        val jr = JSONArray()
        for (e in journal.takeLast(JOURNAL_MAX)) jr.put(e.render())
        json.put("journal", jr)
        sb.append("=== JSON ===\n").append(json.toString(2)).append("\n")

        // Masking runs before capping, so capBytes measures the final text and trimming cannot
        // split a secret into pieces the patterns miss. Capping may still cut the JSON block,
        // leaving it unparsable.
        return capBytes(maskSecrets(sb.toString()))
    }

    private fun buildSection(sb: StringBuilder, title: String, rows: List<Pair<String, String>>) {
        sb.append("— ").append(title).append(" —\n")
        // Blank values print as "—", and duplicate keys each get their own line here, unlike in
        // rowsToJson.
        if (rows.isEmpty()) sb.append(
            T.txt(
                "logs_no_data",
                "(нет данных)\n",
            )
        )
        else for ((k, v) in rows) sb.append(k).append(": ").append(v.ifBlank { "—" }).append("\n")
        sb.append("\n")
    }

    /**
     * JSONObject.put replaces an existing key, so for duplicate keys only the last pair's value is
     * kept.
     */
    private fun rowsToJson(rows: List<Pair<String, String>>): JSONObject =
        JSONObject().apply { for ((k, v) in rows) put(k, v) }
}
