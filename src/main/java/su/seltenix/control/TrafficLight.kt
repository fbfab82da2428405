package su.seltenix.control

/**
 * Светофор связи. Трёхсостояние поверх состояния туннеля — чистая логика без Android:
 *
 * • ЗЕЛЁНЫЙ — connected && stateKnown && agentUp && !outboxPending.
 * • ЖЁЛТЫЙ  — связь есть или идёт подключение, но чего-то не хватает.
 * • КРАСНЫЙ — !connected && !connecting: сервер недоступен.
 */
object TrafficLight {

    enum class Color { GREEN, YELLOW, RED }

    /**
     * Снимок состояния туннеля для светофора.
     * - stateKnown: агент подтвердил готовность.
     * - agentUp: агент запущен.
     * - outboxPending: есть неотправленные сообщения.
     */
    data class Link(
        val connected: Boolean,
        val connecting: Boolean,
        val stateKnown: Boolean,
        val agentUp: Boolean,
        val outboxPending: Boolean,
    ) {
        companion object {
            /**
             * All flags false, so color(NONE) is RED.
             */
            val NONE = Link(false, false, false, false, false)
        }
    }

    /**
     * Цвет светофора. Зелёный — только когда туннель полностью готов:
     *  1) connected — связь есть
     *  2) stateKnown — состояние известно
     *  3) agentUp — агент работает
     *  4) !outboxPending — нет неотправленных сообщений
     * Иначе жёлтый. При !connected && !connecting → красный.
     */
    fun color(link: Link): Color = when {
        // Red is tested first; connecting alone is never red, even if connected is false.
        !link.connected && !link.connecting -> Color.RED
        // Green needs all four conditions; connecting does not matter once connected is true.
        link.connected && link.stateKnown && link.agentUp && !link.outboxPending -> Color.GREEN
        else -> Color.YELLOW
    }

    /** Текст статуса связи. */
    fun statusText(connected: Boolean, connecting: Boolean, extended: Boolean, limitLeft: Int?, musicOff: Boolean = false): String {
        // Offline wins over extended and any limit.
        if (!connected && !connecting) {
            return T.txt("traffic_offline", "нет связи")
        }
        return when {
            extended && musicOff -> T.txt("traffic_unlimited_nomusic", "без ограничений · музыка выключена")
            extended -> T.txt("traffic_unlimited", "без ограничений")
            // A negative remaining limit is shown as 0, e.g. -3 → 0.
            limitLeft != null -> T.txt("traffic_left_fmt", "осталось %1\$d", limitLeft.coerceAtLeast(0))
            else -> T.txt("traffic_online", "на связи")
        }
    }

    /**
     * Краткая локализованная причина цвета: почему светофор именно такого цвета.
     */
    fun reason(link: Link): String {
        val c = color(link)
        return when (c) {
            Color.GREEN -> T.txt("traffic_reason_green", "зелёный: связь есть, агент отвечает")
            Color.RED -> T.txt("traffic_reason_red", "красный: нет связи с сервером")
            Color.YELLOW -> when {
                // Order matters: a yellow link is connected or connecting, so the final branch is
                // reached only when connected, state known and agent up, which leaves
                // outboxPending true.
                !link.connected && link.connecting -> T.txt("traffic_reason_conn", "жёлтый: идёт подключение")
                link.connected && !link.stateKnown -> T.txt("traffic_reason_state", "жёлтый: связь есть, агент ещё не подтвердил готовность")
                link.connected && !link.agentUp -> T.txt("traffic_reason_agent", "жёлтый: связь есть, но агент не запущен")
                else -> T.txt("traffic_reason_outbox", "жёлтый: связь есть, копятся неотправленные сообщения")
            }
        }
    }
}
