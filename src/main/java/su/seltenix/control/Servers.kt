/*
 * Turns a JSON payload into typed lists of the user's own servers and community servers, plus
 * credit totals in seconds, and formats those records as display strings. parse is the entry
 * point. Its SrvList feeds nearestCommunity, the row and tap helpers, and mineCard, none of which
 * keep state between calls. mineCard passes both uptime and last-seen values through humanUptime,
 * so both are shown as durations built from days, hours and minutes.
 */
package su.seltenix.control

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Мои серверы и серверы сообщества: разбор JSON-списка, строки списков,
 * строки карточки и тап-подсказки.
 */
object Servers {

    /** Замер сервера пользователя: задержка, статус и характеристики машины. */
    data class MineServer(
        val id: String,
        val host: String,
        val ms: Long,
        val status: String,
        val os: String,
        val cpu: String,
        val cores: Int,
        val ramMb: Long,
        val diskFreeGb: Long,
        val diskTotalGb: Long,
        val uptimeS: Long,
        val load1: Double,
        val agent: Boolean,
        val agentVersion: String,
        val model: String,
        val lastSeen: Long,
    ) {
        /**
         * True only for the exact string "ok". parse uses "ok" when status is missing, so a record
         * without a status counts as healthy and mineRow marks it with ✓.
         */
        val ok: Boolean get() = status == "ok"
    }

    /** Сервер сообщества. */
    data class CommunityServer(
        val id: String,
        val host: String,
        val city: String,
        val ms: Long,
        val sharePercent: Int,
        val status: String,
    )

    /**
     * Result of parse. Both credit fields are 0 when the payload has no "credits" object.
     */
    data class SrvList(
        val mine: List<MineServer>,
        val community: List<CommunityServer>,
        val creditsGivenS: Long,
        val creditsTakenS: Long,
    )

    /** Разбирает списки серверов; данные могут лежать под ключом "srv" или в корне. Записи без host пропускаются. */
    fun parse(json: JSONObject): SrvList {
        /**
         * Falls back to the root object when "srv" is absent or is not an object, so wrapped and
         * flat payloads are read the same way.
         */
        val data = json.optJSONObject("srv") ?: json
        val mine = mutableListOf<MineServer>()
        /**
         * A missing or non-array "mine" gives an empty list instead of an error; the same holds
         * for "community" below.
         */
        val mArr = data.optJSONArray("mine") ?: JSONArray()
        for (i in 0 until mArr.length()) {
            // Non-object entries and blank hosts after trimming are skipped, so the result can be
            // shorter than the array and its indices need not match the JSON.
            val o = mArr.optJSONObject(i) ?: continue
            val host = o.optString("host").trim()
            if (host.isEmpty()) continue
            // Missing numeric fields default to zero and missing text fields to empty strings,
            // which mineCard later replaces with a dash.
            mine.add(MineServer(
                id = o.optString("id"),
                host = host,
                ms = o.optLong("ms", 0L),
                status = o.optString("status", "ok"),
                os = o.optString("os"),
                cpu = o.optString("cpu"),
                cores = o.optInt("cores", 0),
                ramMb = o.optLong("ram_mb", 0L),
                diskFreeGb = o.optLong("disk_free_gb", 0L),
                diskTotalGb = o.optLong("disk_total_gb", 0L),
                uptimeS = o.optLong("uptime_s", 0L),
                load1 = o.optDouble("load1", 0.0),
                agent = o.optBoolean("agent", false),
                agentVersion = o.optString("agent_version"),
                model = o.optString("model"),
                lastSeen = o.optLong("last_seen", 0L),
            ))
        }
        val community = mutableListOf<CommunityServer>()
        val cArr = data.optJSONArray("community") ?: JSONArray()
        for (i in 0 until cArr.length()) {
            val o = cArr.optJSONObject(i) ?: continue
            val host = o.optString("host").trim()
            if (host.isEmpty()) continue
            // sharePercent falls back to 10 when "share_percent" is absent, so the tap text still
            // shows a percentage.
            community.add(CommunityServer(
                id = o.optString("id"),
                host = host,
                city = o.optString("city"),
                ms = o.optLong("ms", 0L),
                sharePercent = o.optInt("share_percent", 10),
                status = o.optString("status", "ok"),
            ))
        }
        /**
         * A missing or non-object "credits" makes both totals 0 through the safe calls and the
         * elvis fallbacks.
         */
        val credits = data.optJSONObject("credits")
        return SrvList(
            mine = mine,
            community = community,
            creditsGivenS = credits?.optLong("given_s", 0L) ?: 0L,
            creditsTakenS = credits?.optLong("taken_s", 0L) ?: 0L,
        )
    }

    /**
     * Ближайшие серверы сообщества: сортировка по задержке, берём первые [COMMUNITY_MAX].
     */
    fun nearestCommunity(community: List<CommunityServer>): List<CommunityServer> =
        community.sortedBy { it.ms }.take(COMMUNITY_MAX)

    /** Сколько серверов сообщества показывается разом. */
    const val COMMUNITY_MAX = 10

    /** Компактная строка сервера. */
    fun mineRow(s: MineServer): String =
        T.txt("srv_mine_row", "%1\$s · %2\$d мс · %3\$s", s.host, s.ms, if (s.ok) "✓" else "✗")

    /**
     * Shows only host and latency, without the ✓/✗ status mark that mineRow adds.
     */
    fun communityRow(s: CommunityServer): String =
        T.txt("srv_community_row", "%1\$s · %2\$d мс", s.host, s.ms)

    /** Тап-подсказка по серверу сообщества. */
    fun communityTapText(s: CommunityServer): String =
        T.txt(
            "srv_community_tap",
            "сервер сообщества, задержка %1\$d мс, доля пула %2\$d%%",
            s.ms, s.sharePercent,
        )

    /**
     * Строки карточки «Мой» по замеру сервера пользователя; пустые поля заменяются прочерком.
     */
    fun mineCard(s: MineServer): List<String> {
        val noData = "—"
        val os = s.os.ifBlank { noData }
        val cpu = s.cpu.ifBlank { noData }
        // Clamped at zero so inconsistent figures show 0 used instead of a negative size, e.g.
        // total 100 and free 120 would otherwise give -20.
        val diskUsed = maxOf(0L, s.diskTotalGb - s.diskFreeGb)
        val agentLine = if (s.agent) {
            T.txt("srv_card_agent_yes", "стоит (версия %1\$s)", s.agentVersion.ifBlank { noData })
        } else {
            T.txt("srv_card_agent_no", "не установлен")
        }
        val model = s.model.ifBlank { noData }
        // The raw lastSeen value goes through humanUptime as a number of seconds; zero or a
        // negative value shows a dash.
        val lastSeen = if (s.lastSeen > 0) humanUptime(s.lastSeen) else noData
        // The load value is formatted with Locale.US so the decimal separator is always a dot,
        // e.g. 0.5 becomes "0.50" on any device locale.
        return listOf(
            T.txt("srv_card_os", "ОС: %1\$s", os),
            T.txt("srv_card_cpu", "Процессор: %1\$s, ядер: %2\$d", cpu, s.cores),
            T.txt("srv_card_ram", "Память: %1\$d МБ", s.ramMb),
            T.txt("srv_card_disk", "Диск: занято %1\$d ГБ из %2\$d ГБ", diskUsed, s.diskTotalGb),
            T.txt("srv_card_uptime", "Работает без перезагрузки: %1\$s", humanUptime(s.uptimeS)),
            T.txt("srv_card_load", "Нагрузка (за минуту): %1\$s", "%.2f".format(Locale.US, s.load1)),
            T.txt("srv_card_agent", "Агент: %1\$s", agentLine),
            T.txt("srv_card_model", "Модель: %1\$s", model),
            T.txt("srv_card_seen", "Последняя связь: %1\$s", lastSeen),
        )
    }

    /** Длительность в секундах человекочитаемо: дни и часы, часы и минуты или только минуты. */
    fun humanUptime(s: Long): String {
        // Negative input is clamped to 0, which ends in the minutes branch as 0 minutes.
        val total = maxOf(0L, s)
        val d = total / 86400
        val h = (total % 86400) / 3600
        val m = (total % 3600) / 60
        // Leftover seconds are always dropped, and minutes are dropped once there are days. For
        // example, 90061 gives d=1, h=1, m=1 and shows days and hours only, 3700 gives 1 h 1 min,
        // and 59 gives 0 min.
        return when {
            d > 0 -> T.txt("uptime_dh", "%1\$d дн %2\$d ч", d, h)
            h > 0 -> T.txt("uptime_hm", "%1\$d ч %2\$d мин", h, m)
            else -> T.txt("uptime_m", "%1\$d мин", m)
        }
    }
}
