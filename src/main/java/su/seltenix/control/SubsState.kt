/*
 * Turns the subscription-state JSON into immutable Platform and State values and builds the
 * display lines the UI shows for them. parse reads every platform object, sorts the list into a
 * fixed order and copies the top-level fields. formatDate, humanReason, platformLine and
 * extendedLine then render those values. All user-visible text goes through T.txt, so a provider
 * can replace the built-in wording.
 */
package su.seltenix.control

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

import su.seltenix.control.T.txt

/**
 * Разбор JSON-состояния подписок в модель, понятную UI.
 * Площадки сортируются вручную в фиксированном порядке.
 */
class SubsState {

    /**
     * Timestamps verifiedAt and until are Unix seconds, because formatDate multiplies them by
     * 1000.
     */
    data class Platform(val key: String, val title: String, val url: String, val mode: String,
                        val status: String, val verifiedAt: Long, val until: Long,
                        val reason: String = "") {
        val verified get() = status == "verified"
        /**
         * Both "checking" and "pending" count as in progress, so each renders the same way.
         */
        val checking get() = status == "checking" || status == "pending"
    }

    data class State(
        val deviceId: String,
        val platforms: List<Platform>,
        val extended: Boolean,
        val extendedUntil: Long,
        val code: String,
        val codeExpiresAt: Long,
        val deepLink: String,
        val notice: String,
        val err: String,
    ) {
        /**
         * An empty list is never all verified, even though all() alone would return true for it.
         */
        val allVerified get() = platforms.isNotEmpty() && platforms.all { it.verified }
        val verifiedCount get() = platforms.count { it.verified }
    }

    companion object {
        fun parse(sub: JSONObject?): State {
            // A missing object still yields a State whose err is set, so extendedLine shows that
            // message.
            if (sub == null) return State("", emptyList(), false, 0, "", 0, "", "",
                txt("subs_err_no_state", "сервер не прислал состояние подписок"))
            val platforms = ArrayList<Platform>()
            val po = sub.optJSONObject("platforms")
            if (po != null) {
                val ks = po.keys()
                while (ks.hasNext()) {
                    val k = ks.next()
                    // Entries that are not JSON objects are skipped; their key is used as the
                    // fallback identifier.
                    val p = po.optJSONObject(k) ?: continue
                    append(platforms, p, k)
                }
            }
            // Порядок отображения определяем сами; неизвестные площадки идут в конец.
            val order = listOf("vk", "ok", "dzen", "rutube", "tg")
            // Unknown keys get rank 99 and sortBy is stable, so they keep their iteration order
            // after the known ones. Example: tg, x, vk becomes vk, tg, x.
            platforms.sortBy { val i = order.indexOf(it.key); if (i < 0) 99 else i }
            return State(sub.optString("device_id"), platforms, sub.optBoolean("extended", false),
                sub.optLong("extended_until", 0), sub.optString("code"),
                sub.optLong("code_expires_at", 0), sub.optString("deep_link"),
                sub.optString("notice"), sub.optString("err"))
        }

        private fun append(platforms: ArrayList<Platform>, p: JSONObject, fallbackKey: String) {
            // A present but blank key also falls back to the map key, while title falls back only
            // when it is absent.
            platforms.add(Platform(p.optString("key", fallbackKey).ifBlank { fallbackKey },
                p.optString("title", fallbackKey), p.optString("url"), p.optString("mode"),
                p.optString("status"), p.optLong("verified_at", 0), p.optLong("until", 0),
                p.optString("reason", "")))
        }

        /** Unix->дата в МСК (dd.MM.yyyy). */
        fun formatDate(unix: Long): String {
            // Zero or negative means no date, rendered as an empty string.
            if (unix <= 0) return ""
            val f = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            f.timeZone = TimeZone.getTimeZone("Europe/Moscow")
            // Example: 86400 is midnight UTC on 2 January 1970, which is 03:00 in Moscow, giving
            // 02.01.1970.
            return f.format(Date(unix * 1000))
        }

        /** Человеческая причина отклонения. */
        fun humanReason(reason: String): String = when (reason) {
            "not_visible" -> txt("subs_rej_not_visible", "на снимке не видно подписку")
            "unreadable" -> txt("subs_rej_unreadable", "снимок не читается — пришли чётче")
            "wrong_platform" -> txt("subs_rej_wrong_platform", "площадка не определяется")
            else -> txt("subs_rej_generic", "не удалось подтвердить подписку")
        }

        /**
         * Branch order matters: verified wins over everything, and in-progress wins over a stored
         * rejection reason.
         */
        fun platformLine(p: Platform): String = when {
            p.verified -> txt("subs_platform_verified",
                "✓ %1\$s — подтверждено %2\$s, действует до %3\$s",
                p.title, formatDate(p.verifiedAt), formatDate(p.until))
            p.checking -> txt("subs_platform_checking", "%1\$s — на проверке…", p.title)
            p.reason.isNotBlank() -> txt("subs_platform_rejected",
                "• %1\$s — не принято: %2\$s", p.title, humanReason(p.reason))
            p.mode == "manual" -> txt("subs_platform_manual",
                "• %1\$s — не подтверждено (владелец подтверждает вручную)", p.title)
            else -> txt("subs_platform_no", "• %1\$s — не подтверждено", p.title)
        }

        fun extendedLine(s: State): String = when {
            s.err.isNotBlank() -> s.err
            // An extended flag without a positive expiry falls through to the progress count.
            // Example: 2 of 5 platforms verified gives "2 из 5".
            s.extended && s.extendedUntil > 0 -> txt("subs_extended_until",
                "Расширенный режим включён до %1\$s", formatDate(s.extendedUntil))
            s.platforms.isEmpty() -> ""
            else -> txt("subs_extended_partial",
                "Расширенный режим: %1\$d из %2\$d площадок. Подпишитесь на все — и он включится на 30 дней.",
                s.verifiedCount, s.platforms.size)
        }
    }
}
