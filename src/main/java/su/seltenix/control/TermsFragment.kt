/*
 * Shows one verification row per platform for the subscription and merges state pushed through the
 * activity's listeners with two local maps: platforms being checked and known rejection reasons.
 * The state listener parses JSON into lastState and syncs both maps. The result listener updates
 * them from a send outcome, and both then redraw. An attach button stores pendingPlatform and
 * opens a multi-image picker. sendScreens marks that platform as checking, prepares JPEGs on the
 * network executor, and posts back either to send them or to record them as unreadable.
 */
package su.seltenix.control

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Экран «Условия» — проверка подписки по платформам. Содержимое приходит в состоянии
 * подписки; клиент только форматирует его и отправляет скрины.
 */
class TermsFragment : Fragment(R.layout.fragment_terms) {

    /** локально занятые проверкой платформы. */
    private val checking = HashSet<String>()
    /** локально знакомые причины отказов (key → reason). Гасятся verified. */
    private val rejects = HashMap<String, String>()
    /**
     * Latest parsed state, which sendScreens also patches locally. render and renderRows draw
     * nothing while it is null.
     */
    private var lastState: SubsState.State? = null
    /**
     * Key of the platform whose attach button was pressed last. sendScreens reads it after the
     * picker returns, and sends nothing while it is blank.
     */
    private var pendingPlatform = ""

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created.
     */
    private val pickScreens = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        if (uris.isNullOrEmpty()) return@registerForActivityResult
        // Only the first four picks are kept, so choosing six images sends four.
        sendScreens(uris.take(4))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val act = requireActivity() as MainActivity
        val tvExtended = view.findViewById<TextView>(R.id.tvSubExtended)
        val rows = view.findViewById<LinearLayout>(R.id.llSubRows)
        val tvStatus = view.findViewById<TextView>(R.id.tvSubStatus)

        act.setSubStateListener { json ->
            val s = SubsState.parse(json)
            lastState = s
            for (p in s.platforms) {
                // The server's checking flag overrides the local set in both directions.
                if (p.checking) checking.add(p.key) else checking.remove(p.key)
                // A blank reason keeps any earlier local reason, so a rejection persists until
                // verified or a successful result.
                if (p.reason.isNotBlank()) rejects[p.key] = p.reason
                // Runs after the reason is stored, so a verified platform that also carries a
                // reason ends with no local rejection.
                if (p.verified) rejects.remove(p.key)
            }
            render(tvExtended, rows, act, tvStatus)
        }
        act.setSubResultListener { platform, ok, _, reason ->
            if (ok) {
                rejects.remove(platform)
                checking.remove(platform)
            } else {
                checking.remove(platform)
                rejects[platform] = reason
            }
            render(tvExtended, rows, act, tvStatus)
        }

        // A status request is sent only while act.isConnected is true; otherwise the screen stays on
        // the no-link message.
        if (act.isConnected) {
            // запросить состояние подписки; перерисуем по ответу.
            act.requestSubStatus()
            tvStatus.text = getString(R.string.subs_loading)
        } else {
            tvStatus.text = getString(R.string.subs_no_link)
        }

        view.findViewById<Button>(R.id.btnBackChatTerms).setOnClickListener { act.showChat() }

        // On the first creation lastState is null and nothing is drawn. When the view is
        // recreated, the kept state redraws the rows at once.
        render(tvExtended, rows, act, tvStatus)
    }

    private fun render(tvExtended: TextView, rows: LinearLayout, act: MainActivity, tvStatus: TextView) {
        val s = lastState ?: return
        if (!isAdded) return
        // A blank extended line falls back to the loading text.
        tvExtended.text = SubsState.extendedLine(s).ifBlank { getString(R.string.subs_loading) }
        rows.removeAllViews()
        for (p in s.platforms) rows.addView(platformRow(act, p) { render(tvExtended, rows, act, tvStatus) })
        // An error in the state takes over the status line; otherwise it repeats the extended
        // line.
        tvStatus.text = if (s.err.isNotBlank()) getString(R.string.subs_state_err, s.err)
            else SubsState.extendedLine(s)
    }

    /**
     * Строка одной платформы: строка статуса + [прикрепить] + [открыть бота] для TG,
     * если есть ссылка на бота.
     */
    private fun platformRow(act: MainActivity, p: SubsState.Platform, rerender: () -> Unit): View {
        val ctx = requireContext()
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(6), 0, dp(6)) }
        val localReject = rejects[p.key]
        // Precedence is local rejection, then local checking, then the server's own line, and
        // verified overrides both local marks. A platform that is rejected and checking but not
        // verified shows the rejected text.
        val line = when {
            localReject != null && !p.verified -> getString(R.string.subs_platform_rejected,
                p.title, SubsState.humanReason(localReject))
            checking.contains(p.key) && !p.verified -> getString(R.string.subs_platform_checking, p.title)
            else -> SubsState.platformLine(p)
        }
        col.addView(TextView(ctx).apply {
            text = line
            textSize = 14f
            setTextColor(ContextCompat.getColor(ctx, R.color.chat_text))
            setLineSpacing(dp(4).toFloat(), 1f)
        })
        // кнопки: прикрепить скрины + резервный бот для TG.
        val btnRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(4), 0, 0) }
        // Same condition as the rejected branch, so the label switches to "attach again" exactly
        // when that text is shown.
        val needAgain = localReject != null && !p.verified
        btnRow.addView(Button(ctx).apply {
            text = getString(if (needAgain) R.string.subs_attach_again else R.string.subs_attach)
            // Drops any text transformation, such as all-caps from the theme, so the label shows
            // as written.
            transformationMethod = null
            setOnClickListener {
                // Without act.isConnected the picker is not opened; the no-link note goes to chat
                // instead.
                if (!act.isConnected) { act.chatStore.addSystem(getString(R.string.subs_no_link)); return@setOnClickListener }
                pendingPlatform = p.key
                pickScreens.launch("image/*")
            }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            setMargins(dp(2), 0, dp(2), 0)
        })
        // The bot button appears only for the "tg" key and only when the activity has a non-blank
        // deep link.
        if (p.key == "tg" && act.subDeepLink.isNotBlank()) {
            btnRow.addView(Button(ctx).apply {
                text = getString(R.string.subs_open_bot)
                transformationMethod = null
                setOnClickListener { act.openExternal(act.subDeepLink) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                setMargins(dp(2), 0, dp(2), 0)
            })
        }
        col.addView(btnRow)
        return col
    }

    private fun sendScreens(uris: List<Uri>) {
        val act = activity as? MainActivity ?: return
        // Leaves sendScreens when no platform is pending.
        val platform = pendingPlatform.ifBlank { return }
        val app = requireContext().applicationContext
        // The view is captured here so the worker can post its result back to the main thread.
        val v = view ?: return
        checking.add(platform)
        rejects.remove(platform)
        // сразу показать платформу как проверяемую
        lastState = lastState?.let { s ->
            s.copy(platforms = s.platforms.map { p ->
                if (p.key == platform) p.copy(status = "checking", reason = "") else p
            })
        }
        renderRows()
        act.netExecutor().execute {
            val jpegs = ArrayList<ByteArray>()
            // Images that fail to prepare are skipped one by one, so one bad file does not stop
            // the rest.
            for (u in uris) try { jpegs.add(PhotoPick.prepare(app, u).jpeg) } catch (_: Exception) {}
            v.post {
                // Only when every image failed is the platform marked with the reason
                // "unreadable".
                if (jpegs.isEmpty()) {
                    checking.remove(platform)
                    rejects[platform] = "unreadable"
                    renderRows()
                    act.chatStore.addSystem(getString(R.string.subs_pictures_failed))
                    return@post
                }
                // The checking mark stays until the result listener or a new state clears it.
                act.sendSubScreenshots(platform, jpegs)
            }
        }
    }

    /** перерисовать только строки платформ (сохранив статус-линию). */
    private fun renderRows() {
        val act = activity as? MainActivity ?: return
        val v = view ?: return
        val rows = v.findViewById<LinearLayout>(R.id.llSubRows) ?: return
        val s = lastState ?: return
        if (!isAdded) return
        rows.removeAllViews()
        for (p in s.platforms) rows.addView(platformRow(act, p) { renderRows() })
    }

    /**
     * The result is truncated: at density 2.75, dp(6) is 16.5, which becomes 16.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    override fun onDestroyView() {
        (activity as? MainActivity)?.apply { setSubStateListener(null); setSubResultListener(null) }
        super.onDestroyView()
    }
}
