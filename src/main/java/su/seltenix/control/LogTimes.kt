/*
 * Formats an epoch-millisecond timestamp as 24-hour HH:mm:ss in the default locale.
 */
package su.seltenix.control

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Display-only entry time as HH:mm:ss. */
internal object LogTimes {
    fun ofDay(ms: Long): String =
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(ms))
}
