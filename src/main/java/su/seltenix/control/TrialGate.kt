package su.seltenix.control

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Логика триала.
 *
 * Семантика:
 *  - Дедлайн — АБСОЛЮТНЫЙ: firstStart + 30 суток.
 *  - «Эффективное сейчас» = max(текущее время, наибольшее виденное время). Так отмотка локальных
 *    часов назад не продлевает триал.
 *  - daysLeft считается ВВЕРХ: ceil(осталось / сутки).
 *  - expired ⇔ эффективное сейчас ≥ дедлайна. Истечение блокирует ТОЛЬКО если флаг защиты включён.
 */
object TrialGate {
    const val DAY_MS = 24L * 60 * 60 * 1000
    const val PERIOD_DAYS = 30

    data class State(val expired: Boolean, val daysLeft: Int, val deadlineMs: Long)

    /**
     * Int times Long widens to Long, so large periods don't overflow Int; 30 days = 30 ×
     * 86_400_000 = 2_592_000_000 ms after firstStartMs.
     */
    fun deadline(firstStartMs: Long, periodDays: Int = PERIOD_DAYS): Long =
        firstStartMs + periodDays * DAY_MS

    fun evaluate(nowMs: Long, firstStartMs: Long, maxSeenMs: Long, periodDays: Int = PERIOD_DAYS): State {
        val dl = deadline(firstStartMs, periodDays)
        // Taking the larger of now and maxSeenMs means moving the clock back cannot lower effNow,
        // so the remaining days never grow.
        val effNow = maxOf(nowMs, maxSeenMs)
        // daysLeft в ВЕРХ: 20 мин до дедлайна → 1, а не 0 сразу.
        val left = (((dl - effNow) + DAY_MS - 1) / DAY_MS).toInt().coerceAtLeast(0)
        // At exactly the deadline the trial counts as expired, and daysLeft is already 0.
        return State(expired = effNow >= dl, daysLeft = left, deadlineMs = dl)
    }

    /** true ТОЛЬКО если флаг защиты включён и триал истёк. */
    fun blocked(flagOn: Boolean, state: State): Boolean = flagOn && state.expired

    /**
     * Новый max от предыдущего значения и наблюдений (локального и, если есть, серверного времени).
     * Время НЕ регрессирует: результат не меньше предыдущего max.
     */
    fun maxSeen(prevMaxMs: Long, localNowMs: Long, serverNowMs: Long?): Long {
        var m = maxOf(prevMaxMs, localNowMs)
        // A missing server time leaves m as is; server time can only push the maximum up, never
        // down.
        if (serverNowMs != null && serverNowMs > m) m = serverNowMs
        return m
    }

    /** Парсит HTTP-дату (RFC 1123, заголовок Date) → мс с эпохи, либо null. */
    fun parseHttpDate(header: String?): Long? {
        if (header.isNullOrBlank()) return null
        return try {
            // Locale.US keeps English day and month names parseable on any device locale;
            // non-lenient parsing rejects out-of-range fields instead of rolling them over.
            val f = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT"); isLenient = false
            }
            // An unparseable header throws inside try and ends up as null.
            f.parse(header.trim())?.time
        } catch (_: Exception) { null }
    }

    /**
     * HEAD на url → заголовок Date → мс. null, если ответ не 200 или даты нет; сетевые ошибки
     * пробрасываются.
     */
    @Throws(IOException::class)
    fun fetchServerTimeMs(url: String = "https://server.example"): Long? {
        val c = URL(url).openConnection() as HttpURLConnection
        return try {
            c.connectTimeout = 10_000; c.readTimeout = 10_000
            c.requestMethod = "HEAD"
            // The early return still passes through finally, so the connection is always
            // disconnected.
            if (c.responseCode != 200) return null
            parseHttpDate(c.getHeaderField("Date"))
        } finally {
            c.disconnect()
        }
    }
}
