package su.seltenix.control

/**
 * Plain-text digest of log entries for the clipboard: one rendered entry per line,
 * in reverse order of the given list. Pure.
 */
object LogExport {
    fun render(entries: List<LogEntry>): String =
        buildString {
            // Reverses its input, so newest-first entries come out oldest-first. An empty list
            // gives an empty string.
            for (e in entries.asReversed()) append(e.render()).append('\n')
        }.trimEnd()
}
