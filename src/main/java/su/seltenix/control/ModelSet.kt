package su.seltenix.control

import org.json.JSONObject

/**
 * Chat-first model onboarding: detect an API key (+ optional base URL / model)
 * in outgoing chat text. Every decision is PURE (string in → Decision out,
 * JSON in → state out).
 */
object ModelSet {
    /** Chat flow states. */
    const val FLOW_NONE = ""
    const val FLOW_AWAIT_ADDRESS = "await_address"
    const val FLOW_AWAIT_KEY = "await_key"

    private val SK_KEY = Regex("sk-[A-Za-z0-9_-]{20,}")
    /**
     * The lookarounds also exclude '/', so a 24+ char run never matches when it is only a slice of
     * a longer word or path.
     */
    private val TOKEN = Regex("(?<![A-Za-z0-9_/-])[A-Za-z0-9_-]{24,}(?![A-Za-z0-9_/-])")
    private val URL = Regex("https?://[A-Za-z0-9._~:/?@!\$&'()*+,;=%-]+")
    private val MODEL_NAME = Regex("(?:модель|model)[\\s:«\"']+([A-Za-z0-9._/-]{2,})", RegexOption.IGNORE_CASE)
    private val SERVER_HINTS = listOf("настрой", "настроить", "сервер", "сервере", "конфиг", "установи")

    /** An api key looks like sk-..., or a long token that actually carries a digit
     *  (real keys do) — so arbitrary long words are not mistaken for a secret. */
    fun findKey(text: String): String? {
        SK_KEY.find(text)?.let { return it.value }
        // URLs are blanked first so long path or query parts of a link are not taken for a key. An
        // sk- key is matched before this, so one inside a URL is still found.
        val masked = URL.replace(text, " ")
        return TOKEN.findAll(masked)
            .map { it.value }
            .firstOrNull { v -> v.any(Char::isDigit) }
    }

    /**
     * The URL character class allows '.' and ',', so trailing sentence punctuation is cut off.
     */
    fun extractUrl(text: String): String? = URL.find(text)?.value?.trimEnd('.', ',')

    fun extractModelName(text: String): String? = MODEL_NAME.find(text)?.groupValues?.get(1)

    fun isServerSetupText(text: String): Boolean {
        val l = text.lowercase()
        return SERVER_HINTS.any { l.contains(it) }
    }

    val CHAT_SAVED: String get() = T.txt("model_key_chat_saved", "ключ принят и сохранён")
    val CHAT_ASK_ADDRESS: String get() = T.txt(
        "model_ask_address",
        "напишите адрес сервиса, например https://api.provider.example/v1 — я сохраню его и подключу модель"
    )

    sealed class Decision {
        data class Intercept(val secret: String, val baseUrl: String, val model: String, val askAddress: Boolean) : Decision()
        data class Pass(val disarm: Boolean = false) : Decision()
    }

    /** flow is the pending state slot ("" none / FLOW_AWAIT_*). */
    fun handleOutgoing(text: String, flow: String, savedKey: String, savedBase: String, savedModel: String): Decision {
        // With no pending flow, text is never intercepted, even when it holds a key.
        if (flow == FLOW_NONE) return Decision.Pass()
        val secret = findKey(text)
        val url = extractUrl(text)
        val model = extractModelName(text) ?: savedModel
        if (secret == null) {
            // A bare address while awaiting one completes setup with the key already saved.
            if (flow == FLOW_AWAIT_ADDRESS && url != null && savedKey.isNotBlank())
                return Decision.Intercept(savedKey, url, model, askAddress = false)
            return Decision.Pass()
        }
        // Server-setup chat (настрой сервер …) is not a key paste — let it through.
        if (isServerSetupText(text)) return Decision.Pass(disarm = true)
        val resolved = url ?: savedBase
        // The key is still captured, but the user is asked for an address.
        if (resolved.isBlank()) return Decision.Intercept(secret, "", model, askAddress = true)
        return Decision.Intercept(secret, resolved, model, askAddress = false)
    }

    data class ModelState(val connected: Boolean, val provider: String, val model: String, val error: String)

    fun parseState(json: JSONObject): ModelState = ModelState(
        connected = json.optBoolean("connected", false),
        provider = json.optString("provider").trim(),
        model = json.optString("model").trim(),
        error = json.optString("error").trim(),
    )

    /** Human status line "provider/model". Never carries a secret. */
    fun stateLabel(st: ModelState): String =
        "${st.provider.ifBlank { "—" }}/${st.model.ifBlank { "—" }}"
}
