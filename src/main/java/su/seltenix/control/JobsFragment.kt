/*
 * Shows the activity's job store as a list with a detail panel, where tapping a row writes that
 * job's id, status, exit code, workdir, task and answer into the detail text. The list reloads
 * when the view is created, when the refresh button is pressed and whenever the store reports a
 * change. The change callback is set in onViewCreated and cleared in onDestroyView, so the store
 * only triggers refreshes while this view exists.
 */
package su.seltenix.control

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Список фоновых заданий с подробностями выбранного.
 */
class JobsFragment : Fragment(R.layout.fragment_jobs) {

    private lateinit var adapter: JobsAdapter
    private lateinit var tvDetail: TextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val act = requireActivity() as MainActivity

        val rv = view.findViewById<RecyclerView>(R.id.rvJobs)
        adapter = JobsAdapter { entry -> showDetail(entry) }
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        tvDetail = view.findViewById(R.id.tvJobDetail)

        view.findViewById<Button>(R.id.btnBackChatJobs).setOnClickListener { act.showChat() }
        view.findViewById<Button>(R.id.btnRefreshJobs).setOnClickListener { refresh(act) }
        view.findViewById<Button>(R.id.btnClearJobs).setOnClickListener {
            act.jobStore.clear(); tvDetail.text = "—"
        }

        // Posting to the view runs the reload on the UI thread, whatever thread fires the
        // callback; assigning here replaces any earlier callback.
        act.jobStore.onChanged = { view.post { refresh(act) } }
        refresh(act)
    }

    /**
     * Dropping the callback stops the store from posting refreshes to a view that no longer
     * exists.
     */
    override fun onDestroyView() {
        (requireActivity() as MainActivity).jobStore.onChanged = null
        super.onDestroyView()
    }

    private fun refresh(act: MainActivity) {
        val jobs = act.jobStore.all()
        adapter.submit(jobs)
        // view is null once the view is destroyed, so the safe call then skips the empty-label
        // update.
        view?.findViewById<TextView>(R.id.tvJobsEmpty)?.visibility =
            if (jobs.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showDetail(entry: JobEntry) {
        val sb = StringBuilder()
        sb.append(getString(R.string.jobs_detail_id)).append(entry.id).append('\n')
        sb.append(getString(R.string.jobs_detail_status)).append(entry.status)
        // The exit code is added only when present, e.g. status done with code 0 gives "done
        // (exit=0)".
        entry.exitCode?.let { sb.append("  (exit=").append(it).append(')') }
        sb.append('\n')
        if (entry.workdir.isNotBlank()) {
            sb.append("Workdir: ").append(entry.workdir).append('\n')
        }
        sb.append("\n").append(getString(R.string.jobs_detail_task)).append("\n")
        sb.append(entry.task.ifBlank { "—" })
        sb.append("\n\n").append(getString(R.string.jobs_detail_answer)).append("\n")
        sb.append(entry.answer.ifBlank { "—" })
        tvDetail.text = sb.toString()
    }
}
