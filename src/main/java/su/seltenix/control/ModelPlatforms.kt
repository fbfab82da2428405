/*
 * Holds a fixed catalogue of platforms that issue keys, each with a key hint, a check address, an
 * authorization-style flag and model choices. Every lookup by id goes through byId, so an unknown
 * id gives null, an empty address or an empty model list. checkVerdict turns the HTTP status of a
 * key check into a message for the user, treating 0 as no connection.
 */
package su.seltenix.control

/** Каталог платформ и моделей: подсказка к ключу, адрес проверки и модели. */
object ModelPlatforms {
    /**
     * bearerStyle is false only for yandexgpt. checkUrl is empty for "market" and "other", and so
     * are their model lists.
     */
    data class Platform(
        val id: String,
        val label: String,
        val keyHint: String,
        val checkUrl: String,
        val bearerStyle: Boolean,
        /** Модели для выбора; пусто у платформ без известного списка */
        val models: List<String>,
    )

    /** Каталог платформ. */
    val ALL: List<Platform> = listOf(
        Platform("routerai", "RouterAI", "ключ из личного кабинета RouterAI (вида sk-…)",
            "https://api.routerai.ru/v1/models", true,
            listOf("glm", "deepseek-v3", "qwen-max", "claude-sonnet"),
        ),
        Platform("gigachat", "GigaChat", "ключ авторизации из личного кабинета developers.sber.ru",
            "https://gigachat.devices.sberbank.ru/api/v1/models", true,
            listOf("GigaChat", "GigaChat-Plus", "GigaChat-Pro", "GigaChat-Max"),
        ),
        Platform("yandexgpt", "YandexGPT", "API-ключ сервисного аккаунта Яндекс Облака",
            "https://llm.api.cloud.yandex.net/foundationModels/v1/tokenCount", false,
            listOf("yandexgpt", "yandexgpt-lite", "yandexgpt-4-pro"),
        ),
        Platform("tlite", "T-lite", "ключ из кабинета Т-Банка (T-lite)",
            "https://fns.tbank.ru/v1/models", true, listOf("t-lite", "t-pro"),
        ),
        Platform("cotype", "Cotype", "ключ из личного кабинета Cotype (МТС)",
            "https://api.cotype.ru/v1/models", true, listOf("cotype-pro", "cotype-lite"),
        ),
        Platform("deepseek", "DeepSeek", "ключ вида sk-…",
            "https://api.deepseek.com/v1/models", true,
            listOf("deepseek-chat", "deepseek-reasoner"),
        ),
        Platform("openrouter", "OpenRouter", "ключ вида sk-or-…",
            "https://openrouter.ai/api/v1/models", true,
            listOf("openai/gpt-4o", "anthropic/claude-sonnet", "google/gemini-pro"),
        ),
        Platform("qwen", "Qwen", "ключ вида sk-…",
            "https://dashscope.aliyuncs.com/compatible-mode/v1/models", true,
            listOf("qwen-max", "qwen-plus", "qwen-turbo"),
        ),
        Platform("market", "Ключ с маркетплейса", "ключ, который прислал продавец",
            "", true, emptyList(),
        ),
        Platform("other", "Другая", "ключ с выбранного сервиса",
            "", true, emptyList(),
        ),
    )

    /**
     * Scans ALL in order and returns the first entry whose id matches exactly, so case counts:
     * "gigachat" finds GigaChat, "GigaChat" finds nothing.
     */
    fun byId(id: String): Platform? = ALL.find { it.id == id }
    /**
     * Labels keep catalogue order, so index i matches ALL[i].
     */
    fun labels(): List<String> = ALL.map { it.label }

    /** Продолжить можно, только когда выбрана платформа и ключ непустой. */
    fun canProceed(platformId: String, key: String): Boolean =
        platformId.isNotBlank() && key.isNotBlank()

    /** Адрес проверки ключа; пустая строка для неизвестной платформы. */
    fun addressOf(platformId: String): String = byId(platformId)?.checkUrl ?: ""
    /**
     * A known platform with no models, such as "market", gives the same empty list as an unknown
     * id.
     */
    fun modelsOf(platformId: String): List<String> = byId(platformId)?.models ?: emptyList()

    /** Результат проверки ключа в понятных словах */
    fun checkVerdict(httpCode: Int): String = when {
        httpCode in 200..299 -> T.txt("keycheck_ok", "ключ работает")
        // Any other status, such as 500 or 429, falls to the final branch, which has the same
        // wording as this one but a separate key.
        httpCode == 401 || httpCode == 403 -> T.txt("keycheck_bad", "ключ не подошёл")
        httpCode == 404 || httpCode == 405 -> T.txt("keycheck_addr", "адрес сервиса не подошёл — проверьте адрес")
        // 0 is not a real HTTP status; it stands for a check that got no response.
        httpCode == 0 -> T.txt("keycheck_net", "проверить не удалось: нет связи с площадкой")
        else -> T.txt("keycheck_bad2", "ключ не подошёл")
    }
}
