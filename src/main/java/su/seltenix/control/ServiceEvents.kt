/*
 * Recognises the agent's service lines (a step being run, a dangerous operation being requested,
 * an answer being formulated) and relocation phrases by regular expression. This lets callers
 * filter those lines out or turn them into short journal entries.
 */
package su.seltenix.control

object ServiceEvents {
    private val stepRe = Regex("""^\s*Шаг \d+: выполняю .{0,120}$""")
    private val dangerRe =
        Regex("""^\s*⚠?️?\s*Шаг \d+: затребована опасная операция .{0,160}$""")
    private val answerRe = Regex("""^\s*Формулирую ответ…?\s*$""")
    private val relocateCmdRe =
        Regex("""^\s*переезжа[а-яёa-z]*\s*[!.]?\s*$""", RegexOption.IGNORE_CASE)
    private val relocateDoneRe =
        Regex("""я\s+перееха\S*\s+на\s+(ваш|твой)""", RegexOption.IGNORE_CASE)

    fun isServiceLine(s: String): Boolean =
        stepRe.matches(s) || dangerRe.matches(s) || answerRe.matches(s)

    /** Человекочитаемая локализованная строка журнала либо null. */
    fun journalText(s: String): String? {
        // Input is trimmed first so that padded lines still match the anchored patterns. A line
        // that matches none of the three patterns yields null.
        val t = s.trim()
        return when {
            dangerRe.matches(t) -> T.txt(
                "log_agent_danger",
                "агент: затребована опасная операция — ждёт явного «да»")
            stepRe.matches(t) -> {
                // Takes the first step number, so a step-12 line gives "12". The "?" fallback is
                // only a guard, since stepRe already requires a digit.
                val n = Regex("""Шаг (\d+)""").find(t)?.groupValues?.get(1) ?: "?"
                T.txt(
                    "log_agent_step", "агент: шаг %1\$s — выполняет действие", n)
            }
            answerRe.matches(t) -> T.txt(
                "log_agent_answer", "агент: формулирует ответ")
            else -> null
        }
    }

    /**
     * The whole trimmed message must be a single word built on the relocate stem, optionally
     * followed by "!" or ".", and case is ignored.
     */
    fun isRelocateCommand(text: String): Boolean = relocateCmdRe.matches(text.trim())

    /**
     * Unlike the command check, this searches anywhere in the agent's reply.
     */
    fun isRelocateDone(agentText: String): Boolean = relocateDoneRe.containsMatchIn(agentText)
}
