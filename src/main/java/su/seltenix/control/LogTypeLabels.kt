/*
 * Maps every LogType to a display label from T.txt, each with its own key and Russian text, plus
 * one label for the all-types filter.
 */
package su.seltenix.control

/** Display labels for [LogType], in the current language. */
object LogTypeLabels {
    fun label(t: LogType): String =
        when (t) {
            LogType.LINK -> T.txt("log_type_link", "связь")
            LogType.AGENT -> T.txt("log_type_agent", "агент")
            LogType.SERVER -> T.txt("log_type_server", "сервер")
            LogType.LIMIT -> T.txt("log_type_limit", "лимит")
            LogType.ERROR -> T.txt("log_type_error", "ошибка")
        }

    fun all(): String = T.txt("log_type_all", "все")
}
