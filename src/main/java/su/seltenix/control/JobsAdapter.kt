/*
 * Shows job entries in a RecyclerView as one TextView row each, coloured by status, and passes the
 * tapped entry to the caller's click handler; submit replaces the whole list and redraws every
 * row.
 */
package su.seltenix.control

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class JobsAdapter(
    private val onClick: (JobEntry) -> Unit
) : RecyclerView.Adapter<JobsAdapter.Holder>() {

    private val items = ArrayList<JobEntry>()

    fun submit(entries: List<JobEntry>) {
        items.clear()
        items.addAll(entries)
        notifyDataSetChanged()
    }

    class Holder(val row: TextView) : RecyclerView.ViewHolder(row)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val tv = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_job, parent, false) as TextView
        return Holder(tv)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val e = items[position]
        // Only the first line of the task, cut to 60 characters, goes under the rendered line; an
        // empty task gives an empty second line.
        val line = e.task.lineSequence().firstOrNull()?.take(60) ?: ""
        holder.row.text = e.renderLine() + "\n" + line
        holder.row.setTextColor(
            when (e.status) {
                "rejected" -> 0xFFFF6B6B.toInt()
                "done" -> 0xFF8BC34A.toInt()
                "error", "cancelled" -> 0xFFFF6B6B.toInt()
                "running" -> 0xFF64B5F6.toInt()
                else -> 0xFFE0E0E0.toInt()
            }
        )
        holder.row.setOnClickListener { onClick(e) }
    }
}
