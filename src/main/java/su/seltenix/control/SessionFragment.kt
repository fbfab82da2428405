/*
 * Drives the session screen by wiring the connect, disconnect, submit, clear and back buttons to
 * MainActivity actions. It mirrors the activity's log store, answer text and connection state into
 * the views. Each log-store change posts a refresh to the view, which resubmits the whole log and
 * enables only the connection button that applies. The change listener is detached when the view
 * is destroyed.
 */
package su.seltenix.control

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Экран сессии: подключение, ввод задачи, журнал событий, окно ответа.
 */
class SessionFragment : Fragment(R.layout.fragment_session) {

    /**
     * A new adapter is created in every onViewCreated, so refresh must only run after that
     * assignment.
     */
    private lateinit var adapter: LogAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast assumes MainActivity hosts this fragment; any other host throws
        // ClassCastException.
        val act = requireActivity() as MainActivity

        val etTask = view.findViewById<EditText>(R.id.etTask)
        val etWorkdir = view.findViewById<EditText>(R.id.etWorkdir)
        val btnConnect = view.findViewById<Button>(R.id.btnConnect)
        val btnDisconnect = view.findViewById<Button>(R.id.btnDisconnect)
        val btnSubmit = view.findViewById<Button>(R.id.btnSubmit)
        val btnClear = view.findViewById<Button>(R.id.btnClear)
        val tvAnswer = view.findViewById<TextView>(R.id.tvAnswer)
        val rv = view.findViewById<RecyclerView>(R.id.rvLog)

        adapter = LogAdapter()
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        view.findViewById<Button>(R.id.btnBackChatSession).setOnClickListener { act.showChat() }

        // Обновление журнала/кнопок при изменении журнала; перерисовка
        // откладывается через view.post на главный поток.
        act.logStore.onChanged = { view.post { refresh(act, tvAnswer, btnConnect, btnDisconnect) } }

        btnConnect.setOnClickListener { act.connectFromPrefs() }
        btnDisconnect.setOnClickListener { act.disconnect() }
        btnSubmit.setOnClickListener {
            // Task and working directory are passed exactly as typed, with an empty string and 120
            // as fixed third and fourth arguments.
            act.submitTask(
                etTask.text.toString(),
                etWorkdir.text.toString(),
                "", 120,
            )
        }
        btnClear.setOnClickListener { act.clearLog() }

        // The initial refresh shows the current state without waiting for the first change
        // notification.
        refresh(act, tvAnswer, btnConnect, btnDisconnect)
    }

    private fun refresh(act: MainActivity, tvAnswer: TextView, btnConnect: Button, btnDisconnect: Button) {
        adapter.submit(act.logStore.all())
        // A blank answer shows a dash placeholder instead of an empty field.
        tvAnswer.text = act.answerText.ifBlank { "—" }
        val connected = act.isConnected
        btnConnect.isEnabled = !connected
        btnDisconnect.isEnabled = connected
    }

    /**
     * Clearing the callback stops the log store from keeping this view captured and from posting
     * refreshes to it after it is destroyed.
     */
    override fun onDestroyView() {
        (requireActivity() as MainActivity).logStore.onChanged = null
        super.onDestroyView()
    }
}
