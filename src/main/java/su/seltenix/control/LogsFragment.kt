/*
 * Screen for the runtime log kept in MainActivity's logStore. A type filter picks entries, and
 * refresh re-reads the store, filters it and shows it newest-first; the clipboard copy uses the
 * same visibleEntries result. Sending a support report builds it on the network executor and
 * returns to the UI thread through view.post, and the final outcome arrives through
 * supportAckListener. onViewCreated installs the store and ack callbacks, and onDestroyView
 * removes them.
 */
package su.seltenix.control

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Вкладка журнала событий: фильтры по типу, очистка (с подтверждением),
 * копирование в буфер и отправка отчёта в поддержку. */
class LogsFragment :
    Fragment(R.layout.fragment_logs) {
    private lateinit var adapter: LogsAdapter
    /**
     * Null also keys the All button in btnFilters.
     */
    private var filter: LogType? = null // null = все
    private lateinit var tvStatus: TextView
    private val btnFilters = HashMap<LogType?, Button>()

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        val act = requireActivity() as MainActivity
        tvStatus = view.findViewById(R.id.tvLogsStatus)

        val rv = view.findViewById<RecyclerView>(R.id.rvLogs)
        rv.layoutManager = LinearLayoutManager(requireContext())
        adapter = LogsAdapter()
        rv.adapter = adapter

        btnFilters[null] = view.findViewById(R.id.btnLogFilterAll)
        btnFilters[LogType.LINK] = view.findViewById(R.id.btnLogFilterLink)
        btnFilters[LogType.AGENT] = view.findViewById(R.id.btnLogFilterAgent)
        btnFilters[LogType.SERVER] = view.findViewById(R.id.btnLogFilterServer)
        btnFilters[LogType.LIMIT] = view.findViewById(R.id.btnLogFilterLimit)
        btnFilters[LogType.ERROR] = view.findViewById(R.id.btnLogFilterError)
        // Each listener captures its own key: a click sets the filter, restyles all buttons and
        // reloads the list.
        for ((t, b) in btnFilters) {
            b.setOnClickListener {
                filter = t
                refreshFilterButtons()
                refresh()
            }
        }
        refreshFilterButtons()

        view.findViewById<Button>(R.id.btnLogsClear).setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.logs_title)
                .setMessage(R.string.logs_clear_confirm)
                .setPositiveButton(R.string.logs_clear) { _, _ ->
                    act.logStore.clear()
                    // clear also fires onChanged, which only posts a refresh; this call updates
                    // the list at once.
                    refresh()
                }.setNegativeButton(R.string.btn_close, null)
                .show()
        }

        // visibleEntries is newest-first and LogExport reverses it, so the copied text runs oldest
        // to newest, one entry per line.
        view.findViewById<Button>(R.id.btnLogsCopy).setOnClickListener {
            // Copy exactly the filtered entries.
            val text = LogExport.render(visibleEntries())
            // An empty filtered list renders to an empty string, so a notice is shown and nothing
            // is copied.
            if (text.isEmpty()) {
                Toast.makeText(requireContext(), R.string.logs_journal_empty, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            try {
                val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.logs_title), text))
                Toast.makeText(requireContext(), R.string.logs_copied, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(requireContext(), getString(R.string.logs_copy_failed, e.message), Toast.LENGTH_SHORT).show()
            }
        }

        view.findViewById<Button>(R.id.btnLogsSend).setOnClickListener { v ->
            val btnSend = v as Button
            // Re-enabled here after an empty report or an unaccepted send; otherwise the ack
            // listener re-enables it.
            btnSend.isEnabled = false
            tvStatus.text = getString(R.string.logs_building)
            act.netExecutor().execute {
                // Any exception while building counts as an empty report.
                val s = try {
                    act.buildSupportReport()
                } catch (_: Exception) {
                    ""
                }
                view.post {
                    // If the fragment was detached while the report was built, nothing is touched.
                    if (!isAdded) return@post
                    if (s.isEmpty()) {
                        btnSend.isEnabled = true
                        tvStatus.text = getString(R.string.logs_not_ready)
                        return@post
                    }
                    // A true result leaves the button disabled until supportAckListener reports
                    // the outcome.
                    val accepted = act.sendSupportReport(s)
                    if (!accepted) {
                        btnSend.isEnabled = true
                        val msg = getString(R.string.logs_queued_local)
                        tvStatus.text = msg
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        // "ok" and "queued" get messages with the support id, and "queued" adds a non-blank note
        // in parentheses; any other status shows the local-queue message.
        act.supportAckListener = { supId, status, note ->
            view.post {
                if (!isAdded) return@post
                view.findViewById<Button>(R.id.btnLogsSend).isEnabled = true
                val msg =
                    when {
                        status == "ok" -> getString(R.string.logs_sent, supId)
                        status == "queued" -> getString(R.string.logs_sent_queued, supId) +
                            (if (note.isBlank()) "" else " ($note)")
                        else -> getString(R.string.logs_queued_local)
                    }
                tvStatus.text = msg
                Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
            }
        }

        // onChanged runs on whichever thread added or cleared entries, so refresh is posted to the
        // view's thread.
        act.logStore.onChanged = { view.post { refresh() } }
        view.findViewById<Button>(R.id.btnBackChatLogs).setOnClickListener { act.showChat() }
        refresh()
    }

    /** What is currently on screen (newest-first order) — shared by show and copy. */
    private fun visibleEntries(): List<LogEntry> {
        // With no MainActivity attached the screen has nothing to show.
        val act = activity as? MainActivity ?: return emptyList()
        // all() is a copy taken under the store lock; the store keeps the oldest first, hence the
        // reversal.
        return LogFilter.apply(act.logStore.all(), filter).asReversed()
    }

    private fun refresh() {
        val list = visibleEntries()
        adapter.submit(list) // сначала новые — visibleEntries ровно это показывает
        // The count is the filtered number of entries, not the store total.
        tvStatus.text = getString(R.string.logs_count, adapter.itemCount)
    }

    private fun refreshFilterButtons() {
        for ((t, b) in btnFilters) {
            // The active filter is fully opaque and the rest are dimmed to 0.45.
            b.alpha = if (filter == t) 1f else 0.45f
            b.isSelected = (filter == t)
        }
    }

    /**
     * Clearing both callbacks stops the store and the report path from posting to this destroyed
     * view.
     */
    override fun onDestroyView() {
        (activity as? MainActivity)?.let {
            it.logStore.onChanged = null
            it.supportAckListener = null
        }
        super.onDestroyView()
    }
}
