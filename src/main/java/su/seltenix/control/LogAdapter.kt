/*
 * Shows log entries in a RecyclerView as single TextView rows holding each entry's rendered line:
 * errors in red, limit entries in yellow, all other types in light grey.
 */
package su.seltenix.control

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class LogAdapter : RecyclerView.Adapter<LogAdapter.Holder>() {

    private val items = ArrayList<LogEntry>()

    /**
     * The entries are copied into the adapter's own list, so later changes to the passed list only
     * show after the next submit.
     */
    fun submit(entries: List<LogEntry>) {
        items.clear()
        items.addAll(entries)
        notifyDataSetChanged()
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val tv = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_log, parent, false) as TextView
        return Holder(tv)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val e = items[position]
        holder.text.text = e.render()
        val color = when (e.type) {
            LogType.ERROR -> 0xFFFF6B6B.toInt()
            LogType.LIMIT -> 0xFFFFD54F.toInt()
            else -> 0xFFE0E0E0.toInt()
        }
        holder.text.setTextColor(color)
    }
}
