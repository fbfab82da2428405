package su.seltenix.control

import org.json.JSONObject

/** Флаги режима по полю 'state'. */
object StateGate {
    /**
     * model does not affect clipEnabled.
     */
    data class Flags(val server: Boolean, val agent: Boolean, val model: Boolean) {
        /** Доступно, когда есть и сервер, и агент. */
        val clipEnabled: Boolean get() = server && agent
    }

    val NONE = Flags(false, false, false)

    /** NONE для любой не-'state' команды. */
    fun parse(json: JSONObject?): Flags {
        // Null or any message whose t is not state clears every flag.
        if (json == null || json.optString("t") != "state") return NONE
        return Flags(
            server = json.optBoolean("server", false),
            agent = json.optBoolean("agent", false),
            model = json.optBoolean("model", false)
        )
    }
}
