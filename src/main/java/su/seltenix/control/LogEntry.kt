/*
 * Holds one log record and formats it as a local-time "HH:mm:ss [label] text" line, with newlines
 * turned into spaces.
 */
package su.seltenix.control

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class LogEntry(
    val timeMs: Long,
    val type: LogType,
    val text: String
) {
    fun render(label: String = LogTypeLabels.label(type)): String {
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timeMs))
        return "$time [$label] ${text.replace("\n", " ")}"
    }
}
