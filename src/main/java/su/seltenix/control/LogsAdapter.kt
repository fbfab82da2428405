/*
 * Shows log entries as RecyclerView rows. submit replaces the held list and redraws everything,
 * and each row shows the time, the type label tinted by type, and the text on one line.
 */
package su.seltenix.control

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class LogsAdapter :
    RecyclerView.Adapter<LogsAdapter.LogHolder>() {
    private val items = ArrayList<LogEntry>()

    /**
     * Keeps its own copy of the references, so later changes to the caller's list reach the rows
     * only on the next submit.
     */
    fun submit(list: List<LogEntry>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): LogHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_journal, parent, false)
        return LogHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(
        holder: LogHolder,
        position: Int,
    ) {
        val e = items[position]
        holder.time.text = LogTimes.ofDay(e.timeMs)
        holder.type.text = LogTypeLabels.label(e.type)
        // Newlines become spaces so a multi-line entry stays on one row.
        holder.text.text = e.text.replace("\n", " ")
        // ERROR gets the error color, LIMIT yellow, and every other type the plain chat text
        // color.
        val color =
            when (e.type) {
                LogType.ERROR -> R.color.error_text
                LogType.LIMIT -> R.color.traffic_yellow
                else -> R.color.chat_text
            }
        holder.type.setTextColor(ContextCompat.getColor(holder.type.context, color))
    }

    class LogHolder(
        v: View,
    ) : RecyclerView.ViewHolder(v) {
        val time: TextView = v.findViewById(R.id.tvLogTime)
        val type: TextView = v.findViewById(R.id.tvLogType)
        val text: TextView = v.findViewById(R.id.tvLogText)
    }
}
