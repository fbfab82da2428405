package su.seltenix.control

/** Список моделей AI-ассистента чата. */
object ChatModels {
    data class Model(val id: String, val label: String)

    /**
     * Order matters: idFromDialogRow takes the first label that prefixes the row, so a label that
     * begins another label must come after it.
     */
    val ALL = listOf(
        Model("yandexgpt", "YandexGPT"),
        Model("gigachat", "GigaChat"),
        Model("deepseek", "DeepSeek"),
        Model("openai", "OpenAI"),
        Model("openrouter", "OpenRouter"),
    )

    /** Пометка «нужен ключ» для строк диалога выбора модели. */
    val NEEDS_KEY: String
        get() = T.txt("chat_needs_key", "нужен ключ")

    /** id модели по строке диалога (по префиксу-метке) или null. */
    fun idFromDialogRow(row: String): String? = ALL.firstOrNull { row.startsWith(it.label) }?.id

    /** Строки диалога выбора вида «YandexGPT — нужен ключ». */
    fun dialogRows(): List<String> = ALL.map { "${it.label} — $NEEDS_KEY" }
}
