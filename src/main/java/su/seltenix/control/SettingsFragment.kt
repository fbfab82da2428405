/*
 * Runs the settings screen. onViewCreated fills the fields from Prefs, shows the device and server
 * key fingerprints, and wires the buttons to MainActivity. Save validates the address and key
 * first; only if both pass does it write Prefs and ask the activity to reconnect. The link test
 * builds a separate one-off client on the activity's network executor and posts a classified
 * result back to the view. Link statistics are drawn once from the activity's current client and
 * path-quality data, and the toggles write Prefs on every change.
 */
package su.seltenix.control

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import org.json.JSONObject

/** Настройки: связь со шлюзом, ключ устройства, проверка связи, переключатели и «О приложении». */
class SettingsFragment : Fragment(R.layout.fragment_settings) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val act = requireActivity() as MainActivity
        val prefs = Prefs(act)
        val etAddress = view.findViewById<EditText>(R.id.etAddress)
        val etServerKey = view.findViewById<EditText>(R.id.etServerKey)
        val etPairCode = view.findViewById<EditText>(R.id.etPairCode)
        val etDevId = view.findViewById<EditText>(R.id.etDevId)
        val tvDevFp = view.findViewById<TextView>(R.id.tvDevFp)
        val tvServerFp = view.findViewById<TextView>(R.id.tvServerFp)
        val tvTestResult = view.findViewById<TextView>(R.id.tvTestResult)
        etAddress.setText(prefs.address)
        etServerKey.setText(prefs.serverKey)
        etPairCode.setText(prefs.pairCode)
        etDevId.setText(prefs.devId)
        showFingerprints(act, prefs, tvDevFp, tvServerFp)

        view.findViewById<Button>(R.id.btnGenDevKey).setOnClickListener {
            // A new seed changes the device fingerprint, so the fingerprints are redrawn right
            // after.
            act.newDeviceSeed()
            showFingerprints(act, prefs, tvDevFp, tvServerFp)
            tvTestResult.text = getString(R.string.settings_devkey_regen)
        }
        view.findViewById<Button>(R.id.btnSave).setOnClickListener {
            // On failure, save has already set the field errors, so only a hint is shown and no
            // reconnect happens.
            if (!save(prefs, etAddress, etServerKey, etPairCode, etDevId)) {
                tvTestResult.text = getString(R.string.settings_fix_first)
                return@setOnClickListener
            }
            tvTestResult.text = getString(R.string.settings_saved)
            showFingerprints(act, prefs, tvDevFp, tvServerFp)
            act.connectFromPrefs()
        }
        view.findViewById<Button>(R.id.btnTestLink).setOnClickListener { testLink(act, prefs, tvTestResult) }
        // The stats are drawn only here, so they do not refresh while the screen stays open.
        showLinkStats(act, view.findViewById(R.id.llLinkStats))

        bindSwitches(act, prefs, view)
        view.findViewById<Button>(R.id.btnGotoJobs).setOnClickListener { act.showJobs() }
        view.findViewById<Button>(R.id.btnGotoLog).setOnClickListener { act.showSession() }
        view.findViewById<Button>(R.id.btnBackChat).setOnClickListener { act.showChat() }
    }

    /** Проверка полей и сохранение; false — есть ошибки (отмечены на полях). */
    private fun save(prefs: Prefs, etAddress: EditText, etServerKey: EditText, etPairCode: EditText, etDevId: EditText): Boolean {
        val address = etAddress.text.toString().trim()
        // Validation uses the same split as the stored address, so every piece must parse as an
        // endpoint. An empty field, or any piece that fails to parse, marks the address bad.
        val eps = Prefs.endpointsOf(address)
        val badAddress = eps.isEmpty() || eps.any { runCatching { ScpClient.parseEndpoint(it) }.isFailure }
        etAddress.error = if (badAddress) getString(R.string.hint_address) else null
        val key = etServerKey.text.toString().trim()
        // An empty key skips decoding and passes the length check. A non-empty key must be base64
        // that decodes to exactly 32 bytes, which is a 44-character string with padding.
        val raw = if (key.isEmpty()) ByteArray(32) else runCatching { ScpCrypto.b64d(key) }.getOrNull()
        etServerKey.error = when {
            raw == null -> getString(R.string.settings_server_fp_b64)
            raw.size != 32 -> getString(R.string.settings_server_fp_bad)
            else -> null
        }
        // Both checks run before this return, so both fields can show their errors at once.
        // Nothing is written unless both pass.
        if (badAddress || etServerKey.error != null) return false
        // Новый адрес или ключ — шлюз может быть другим: устройство снова идёт через сопряжение.
        if (address != prefs.address || key != prefs.serverKey) prefs.enrolled = false
        prefs.address = address
        prefs.serverKey = key
        prefs.pairCode = etPairCode.text.toString().trim()
        prefs.devId = etDevId.text.toString().trim()
        return true
    }

    private fun showFingerprints(act: MainActivity, prefs: Prefs, tvDevFp: TextView, tvServerFp: TextView) {
        val seed = act.deviceSeedOrNull()
        tvDevFp.text = getString(R.string.settings_dev_fp,
            seed?.let { ScpCrypto.fingerprint(ScpCrypto.ed25519Public(it)) } ?: "—")
        // A blank or malformed stored key shows a dash instead of throwing, and so does any
        // decoded length other than 32.
        val key = runCatching { ScpCrypto.b64d(prefs.serverKey) }.getOrNull()
        tvServerFp.text = getString(R.string.settings_server_fp,
            if (key != null && key.size == 32) ScpCrypto.fingerprint(key) else "—")
    }

    /** Разовое подключение с сохранёнными настройками; итог — в [tv]. */
    private fun testLink(act: MainActivity, prefs: Prefs, tv: TextView) {
        tv.text = getString(R.string.test_link_checking)
        // Endpoints come from the saved Prefs, not from the fields, so unsaved edits are not
        // tested.
        val eps = prefs.endpoints()
        act.netExecutor().execute {
            val result = try {
                // If no device seed exists yet, one is created, so running the test can generate a
                // device key as a side effect.
                val seed = act.deviceSeedOrNull() ?: act.newDeviceSeed()
                // The listener offers the outcome into this queue: an empty string on connect, or
                // the reason text on disconnect. The worker thread blocks on the queue below.
                val done = java.util.concurrent.LinkedBlockingQueue<String>()
                // A blank server key or pair code is passed as null, not as an empty value.
                val probe = ScpClient(eps, prefs.serverKey.ifBlank { null }?.let { ScpCrypto.b64d(it) },
                    prefs.devId, seed, prefs.pairCode.ifBlank { null }, object : ScpClient.Listener {
                        override fun onConnected(regdNow: Boolean) { done.offer("") }
                        override fun onLog(level: String, msg: String) {}
                        override fun onDisconnected(reason: String) { done.offer(reason) }
                        override fun onSessionMessage(json: JSONObject) {}
                    }, allowTofu = true, enrolled = prefs.enrolled)
                probe.connect(act.netExecutor())
                // Waits at most 30 seconds and takes only the first outcome. A timeout returns
                // null, which is reported as the silent case.
                val reason = done.poll(30, java.util.concurrent.TimeUnit.SECONDS)
                probe.close()
                // The reason is matched by substrings, so the result depends on the client's exact
                // wording. The first matching branch wins, and an unrecognized reason is shown
                // verbatim after the no-answer text.
                when {
                    reason == null -> getString(R.string.diag_test_silent)
                    reason.isEmpty() -> getString(R.string.diag_test_ok)
                    "ключ сервера" in reason -> getString(R.string.diag_test_key)
                    "аутентификац" in reason -> getString(R.string.diag_test_pair)
                    "unknownhost" in reason.lowercase() || "не находится" in reason -> getString(R.string.diag_test_dns)
                    else -> getString(R.string.diag_test_no_answer) + " (" + reason + ")"
                }
            } catch (e: Exception) {
                // Exceptions from seed creation, key decoding or client setup land here, with
                // their message appended.
                getString(R.string.diag_test_no_answer) + " (" + (e.message ?: e.toString()) + ")"
            }
            // The update is posted back to the view's thread. The isAdded check skips it if the
            // fragment was detached during the wait.
            tv.post { if (isAdded) tv.text = result }
        }
    }

    /** Итоги последней гонки адресов и временно исключённые адреса. */
    private fun showLinkStats(act: MainActivity, box: LinearLayout) {
        val rows = ArrayList<String>()
        val c = act.client
        rows.add(getString(if (act.isConnected) R.string.diag_traffic_title_on else R.string.diag_traffic_title_off))
        if (c != null && c.connected) {
            rows.add(getString(R.string.path_chosen_fmt, c.currentEndpoint ?: "", c.handshakeMs))
        }
        // Each row from the last race shows either that endpoint's time in whole milliseconds or
        // its error text.
        c?.lastRace?.forEach { r ->
            rows.add(r.endpoint + ": " + if (r.ok) getString(R.string.diag_ms, r.ms.toInt()) else r.err)
        }
        val banned = act.pathQuality.bannedEndpoints()
        if (banned.isNotEmpty()) rows.add(getString(R.string.blacklist_fmt, banned.joinToString()))
        rows.forEach { box.addView(TextView(requireContext()).apply { text = it }) }
    }

    private fun bindSwitches(act: MainActivity, prefs: Prefs, view: View) {
        view.findViewById<CheckBox>(R.id.chkAutoMusic).apply {
            isChecked = prefs.autoMusic
            setOnCheckedChangeListener { _, on -> prefs.autoMusic = on }
        }
        view.findViewById<CheckBox>(R.id.chkIntro).apply {
            isChecked = prefs.intro
            setOnCheckedChangeListener { _, on -> prefs.intro = on }
        }
        view.findViewById<CheckBox>(R.id.chkQuickLaunch).apply {
            isChecked = prefs.quickLaunch()
            setOnCheckedChangeListener { _, on -> prefs.saveQuickLaunch(on) }
        }
        // The order must match the dialog items below, because the clicked index i selects
        // codes[i].
        val codes = arrayOf("ru", "en", "zh", "hi")
        view.findViewById<Button>(R.id.btnLanguage).setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_lang_title)
                .setItems(arrayOf(getString(R.string.lang_ru), getString(R.string.lang_en),
                    getString(R.string.lang_zh), getString(R.string.lang_hi))) { _, i -> act.applyLocale(codes[i]) }
                .show()
        }
        val version = act.versionName()
        view.findViewById<TextView>(R.id.tvAboutVersion).text = getString(R.string.settings_about_version, version, 36)
        view.findViewById<TextView>(R.id.tvAboutBeta).visibility =
            if (BetaMark.isBeta(version)) View.VISIBLE else View.GONE
        mapOf(
            R.id.tvAboutCom to "https://site-com.example",
            R.id.tvAboutRu to "https://site-ru.example",
            R.id.tvAboutOnline to "https://site-online.example"
        ).forEach { (id, url) -> view.findViewById<View>(id).setOnClickListener { act.openExternal(url) } }
    }
}
