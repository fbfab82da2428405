package su.seltenix.control

import org.json.JSONException
import org.json.JSONObject

/** Пул: чистые хелперы согласия и кредита. */
object PoolState {
    /**
     * The server count in the status text is a literal and does not follow this constant.
     */
    const val SHARE_PERCENT = 10          // 10% трафика → 10 ближайших серверов

    /** Секунды по-человечески: «5 мин», «2 ч 40 мин». */
    fun humanSeconds(s: Long): String {
        // Negative input is shown as zero. Anything under a minute reads as "0 мин", and 9600 s
        // gives 2 h 40 min.
        val t = maxOf(0L, s)
        val h = t / 3600
        val m = (t % 3600) / 60
        return if (h > 0) T.txt("pool_credit_hm", "%1\$d ч %2\$d мин", h, m)
        else T.txt("pool_credit_m", "%1\$d мин", m)
    }

    /** Строка статуса: согласие + обмен (отдал/взял). */
    fun statusLine(accepted: Boolean, givenS: Long, takenS: Long): String =
        if (accepted) T.txt(
            "pool_status_in",
            "участвую: отдаю %1\$d%%, получаю доступ к 10 ближайшим серверам. Отдал %2\$s, взял %3\$s.",
            SHARE_PERCENT, humanSeconds(givenS), humanSeconds(takenS)
        ) else T.txt("pool_status_out", "пул выключен: вы не участвуете.")
    const val TEXT_VERSION = "v1"

    /** Тело `pool.consent`: плоские поля + вложенный `consent`. */
    @Throws(JSONException::class)
    fun consentJson(accept: Boolean): JSONObject {
        val consent = JSONObject().put("accept", accept).put("text_version", TEXT_VERSION)
            .put("share_percent", SHARE_PERCENT)
        // The same three values are written both flat and nested. Both copies must change
        // together.
        return JSONObject()
            .put("t", "pool.consent")
            .put("accept", accept).put("text_version", TEXT_VERSION).put("share_percent", SHARE_PERCENT)
            .put("consent", consent)
    }

    /** Разбор ack: (accept, since). Вложенный `consent` приоритетнее плоских полей. */
    fun parseAck(json: JSONObject): Pair<Boolean, Long> {
        val c = json.optJSONObject("consent")
        // If a nested consent is present, the flat fields are ignored completely. A missing key
        // inside it falls back to false or 0, never to the flat value.
        val accept = (c ?: json).optBoolean("accept", false)
        val since = (c ?: json).optLong("since", 0L)
        return accept to since
    }

    /** Разбор credits: кумулятивные (given_s, taken_s) секунды, отдельно оба направления. */
    fun parseCredits(credits: JSONObject?): Pair<Long, Long> {
        // A null credits object or a missing key yields 0.
        val given = credits?.optLong("given_s", 0L) ?: 0L   // отданное пулу
        val taken = credits?.optLong("taken_s", 0L) ?: 0L   // полученное из пула
        return given to taken
    }
}
