/*
 * Hosts every screen in one fragment container and owns the chat, journal and job stores, the
 * gateway client and a shared "net" thread pool for all network sends. connectFromPrefs builds a
 * ScpClient on that pool, and the client calls back into onConnected, onSessionMessage and
 * onDisconnected. onConnected flushes deferred work: model settings, pool consent, the support
 * report and the chat outbox. onDisconnected schedules a reconnect while wantLink is set, and UI
 * changes are posted with runOnUiThread. Listener fields let fragments subscribe to connection,
 * server-list, pool, subscription and support replies.
 */
package su.seltenix.control

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.io.File
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * How long the player hint stays visible after the panel is opened.
 */
private const val PLAYER_HINT_MS = 3000L

/** Хост всех экранов: связь со шлюзом, хранилища чата, журнала и задач. */
class MainActivity : AppCompatActivity(), ScpClient.Listener {

    /**
     * Reported in the support report's splash section; the start time survives recreation through
     * KEY_SPLASH_START.
     */
    var splashStartMs = 0L
    var splashEndMs = 0L

    val chatStore = ChatStore()
    lateinit var logStore: LogStore
    val jobStore = JobStore()

    @Volatile var client: ScpClient? = null
    /**
     * True from connectFromPrefs until onConnected or a failed setup; after a drop it stays true
     * while a reconnect is wanted.
     */
    @Volatile private var connecting = false
    /** false — пользователь отключился: без автопереподключения. */
    @Volatile private var wantLink = false
    /**
     * Parsed from the gateway's "state" message and reset to NONE on every disconnect;
     * updateHeader treats anything other than NONE as a ready session.
     */
    @Volatile private var flags = StateGate.NONE

    /**
     * Called on the UI thread via updateHeaderLater whenever the link state may have changed.
     */
    @Volatile var connectionListener: (() -> Unit)? = null
    /**
     * Called directly from onSessionMessage, without switching threads, after each "srv.list".
     */
    @Volatile var srvListListener: (() -> Unit)? = null
    @Volatile var poolAckListener: ((Boolean, Long) -> Unit)? = null
    @Volatile var supportAckListener: ((String, String, String) -> Unit)? = null
    /**
     * Unlike the listener fields above, subscription and boot listeners are always called inside
     * runOnUiThread.
     */
    private var subStateListener: ((JSONObject?) -> Unit)? = null
    private var subResultListener: ((String, Boolean, String, String) -> Unit)? = null
    private var bootEventListener: ((String) -> Unit)? = null

    /**
     * Replaced wholesale on "srv.list"; "pool.ack" creates an empty list when none exists yet, so
     * credits have somewhere to be stored.
     */
    @Volatile var srvList: Servers.SrvList? = null
    @Volatile var lastModelState: ModelSet.ModelState? = null
    @Volatile var subDeepLink: String = ""
    /**
     * Cleared by submitTask and set from the latest non-blank job answer in "job.status".
     */
    @Volatile var answerText: String = ""

    /** Связь со шлюзом поднята и сессия идёт. */
    val isConnected: Boolean get() = client?.connected == true

    private val bootEvents = BootEvents()
    val pathQuality = PathQuality()
    /**
     * Cached pool of daemon threads named "net"; every send and the client connect run here so no
     * network call blocks the main thread.
     */
    private val net: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "net").apply { isDaemon = true } }
    /**
     * Main-thread handler for delayed reconnects and for hiding the player hint.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Created lazily by getUploader and shut down in onDestroy.
     */
    private var uploader: ClipUploader? = null
    private lateinit var prefs: Prefs
    private var splashPercent = 0

    /** Экран — на выбранном языке приложения (пусто — язык системы). */
    override fun attachBaseContext(base: Context) {
        val code = Prefs(base).appLang()
        if (code.isNotBlank()) Locale.setDefault(Locale(code))
        super.attachBaseContext(if (code.isBlank()) base else base.createConfigurationContext(
            Configuration(base.resources.configuration).apply { setLocale(Locale(code)) }))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the lateinit field is already initialised for anything that
        // runs during fragment restoration inside it.
        prefs = Prefs(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.tvHeaderBeta).visibility =
            if (BetaMark.isBeta(versionName())) View.VISIBLE else View.GONE
        // Both resolve strings by resource name; stringByName returns null for an unknown key, and
        // T.txt calls pass a default text alongside the key.
        T.provider = { key -> stringByName(key) }
        ScpPhrases.localize = { key -> stringByName(key) }
        // logStore must exist before the first log() call; autoMusic and connectFromPrefs further
        // down both log.
        logStore = LogStore(persistence = FilePersistence(File(filesDir, "journal.log")))
        chatStore.attachPersist(File(filesDir, "chat.json"))
        chatStore.restore()
        WolfPlayer.init(this)

        // When the trial blocks the app, setup stops here: no player, uploader, connection or
        // service is started.
        if (trialBlocked()) {
            show(ExpiredFragment())
            return
        }
        findViewById<View>(R.id.btnGear).setOnClickListener { showSettings() }
        bindPlayer()
        // Auto-play only on a fresh start, not when the activity is recreated, e.g. after
        // applyLocale.
        if (savedInstanceState == null) autoMusic()
        getUploader().restoreIfNeeded()
        updateHeader()
        // A fresh start shows the splash and stamps its start; a recreation keeps the original
        // stamp instead of restarting the splash.
        if (savedInstanceState == null) {
            splashStartMs = System.currentTimeMillis()
            show(BootSplashFragment())
        } else splashStartMs = savedInstanceState.getLong(KEY_SPLASH_START)
        // Connects automatically only when a gateway address is saved.
        if (prefs.address.isNotBlank()) connectFromPrefs()
        // Any exception from starting the service is swallowed so it cannot abort onCreate.
        try { startService(Intent(this, LinkService::class.java)) } catch (_: Exception) {}
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(KEY_SPLASH_START, splashStartMs)
    }

    override fun onStop() {
        // Forces the chat to disk whenever the screen leaves view.
        chatStore.persist(force = true)
        super.onStop()
    }

    override fun onDestroy() {
        WolfPlayer.removeListener(playerListener)
        // The link and the upload belong to this instance; a recreated one starts its own.
        disconnect()
        uploader?.shutdown()
        super.onDestroy()
    }

    // ── Триал ────────────────────────────────────────────────────────────

    private fun trialBlocked(): Boolean {
        val now = System.currentTimeMillis()
        // First launch time is written once and never overwritten afterwards.
        if (prefs.firstStartMs == 0L) prefs.firstStartMs = now
        prefs.maxSeenMs = TrialGate.maxSeen(prefs.maxSeenMs, now, null)
        // The server time arrives asynchronously and only updates maxSeenMs after this method has
        // already evaluated, so it affects a later check, not this one.
        net.execute {
            val server = try { TrialGate.fetchServerTimeMs() } catch (_: Exception) { null }
            if (server != null) prefs.maxSeenMs = TrialGate.maxSeen(prefs.maxSeenMs, System.currentTimeMillis(), server)
        }
        val state = TrialGate.evaluate(now, prefs.firstStartMs, prefs.maxSeenMs)
        return TrialGate.blocked(BetaMark.isBeta(versionName()), state)
    }

    /**
     * Returns "" when the package info or its versionName is unavailable.
     */
    fun versionName(): String =
        try { packageManager.getPackageInfo(packageName, 0).versionName ?: "" } catch (_: Exception) { "" }

    // ── Язык и строки ────────────────────────────────────────────────────

    private fun stringByName(key: String): String? {
        // getIdentifier returns 0 for a missing resource, which becomes null here.
        val id = resources.getIdentifier(key, "string", packageName)
        return if (id == 0) null else getString(id)
    }

    /** Сохраняет язык и пересоздаёт экран в нём; true — activity пересоздаётся. */
    fun applyLocale(code: String): Boolean {
        prefs.saveAppLang(code)
        // Only the language of the first configured locale is compared; when it already matches,
        // nothing is recreated and false is returned.
        if (resources.configuration.locales[0].language == code) return false
        recreate()
        return true
    }

    fun openExternal(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            // Shown when no installed app can open the link.
            chatStore.addSystem(getString(R.string.no_browser))
        }
    }

    // ── Экраны ───────────────────────────────────────────────────────────

    private fun show(f: Fragment) {
        // commitAllowingStateLoss lets network callbacks switch screens even after
        // onSaveInstanceState, at the cost of that switch not being saved.
        supportFragmentManager.beginTransaction().replace(R.id.container, f).commitAllowingStateLoss()
    }

    fun showChat() = show(ChatFragment())
    fun showSettings() = show(SettingsFragment())
    fun showLogs() = show(LogsFragment())
    fun showServers() {
        // Asks the gateway for a fresh list whenever a client object exists; send errors are
        // ignored and the screen opens either way.
        client?.let { c -> net.execute { try { c.sendSrvGet() } catch (_: Exception) {} } }
        show(ServersFragment())
    }
    fun showTerms() = show(TermsFragment())
    fun showModelShop() = show(ModelShopFragment())
    fun showSpryScene() = show(SprySceneFragment.newInstance(false))
    fun showJobs() = show(JobsFragment())
    fun showSession() = show(SessionFragment())

    fun onSplashFinished() {
        // Clears splashPending, then plays the intro scene when prefs.intro is set and otherwise
        // opens the chat.
        prefs.splashPending = false
        if (prefs.intro) show(SprySceneFragment.newInstance(true)) else showChat()
    }

    fun onQuickSplashFinished() = showChat()

    fun onIntroFinished() = showChat()

    fun setSplashPercent(p: Int) { splashPercent = p }

    fun seenBootEvents(): List<String> = bootEvents.all().map { it.name }

    fun setBootEventListener(l: ((String) -> Unit)?) { bootEventListener = l }

    /**
     * The timestamp is taken on the calling thread; the listener always runs on the UI thread.
     */
    private fun bootEvent(name: String) {
        bootEvents.add(name, System.currentTimeMillis())
        runOnUiThread { bootEventListener?.invoke(name) }
    }

    fun log(type: LogType, text: String) {
        logStore.add(type, text)
    }

    fun clearLog() = logStore.clear()

    // ── Шапка ────────────────────────────────────────────────────────────

    fun updateHeader() {
        // Reads views, so it must run on the UI thread; background code calls updateHeaderLater
        // instead.
        val connected = isConnected
        val link = TrafficLight.Link(connected, connecting, flags != StateGate.NONE, flags.agent,
            chatStore.outboxSize() > 0)
        val light = findViewById<View>(R.id.statusLight)
        // mutate() keeps the tint from spreading to other views that share the same drawable.
        light.background?.mutate()?.setTint(ContextCompat.getColor(this, when (TrafficLight.color(link)) {
            TrafficLight.Color.GREEN -> R.color.status_dot_online
            TrafficLight.Color.YELLOW -> R.color.traffic_yellow
            TrafficLight.Color.RED -> R.color.traffic_red
        }))
        light.contentDescription = TrafficLight.reason(link)
        val extended = AutoMusic.unlimited(WolfPlayer.isPlaying, subExtended, graceStartMs, System.currentTimeMillis())
        findViewById<TextView>(R.id.tvHeaderStatus).text =
            TrafficLight.statusText(connected, connecting, extended, null, !WolfPlayer.isPlaying)
    }

    fun clipAvailable(): Boolean = flags.clipEnabled

    fun netExecutor(): ExecutorService = net

    /**
     * Creates the uploader on first use and reuses it until onDestroy.
     */
    fun getUploader(): ClipUploader = uploader ?: ClipUploader(this).also { uploader = it }

    // ── Модель и пул ─────────────────────────────────────────────────────

    fun modelFlow(): String = prefs.modelFlow
    fun modelKey(): String = prefs.modelKey
    fun modelBaseUrl(): String = prefs.modelBaseUrl
    fun modelName(): String = prefs.modelName
    fun setModelFlow(flow: String) { prefs.modelFlow = flow }
    fun saveModelKey(v: String) { prefs.modelKey = v }
    fun saveModelBaseUrl(v: String) { prefs.modelBaseUrl = v }
    fun saveModelName(v: String) { prefs.modelName = v }

    fun sendModelSetFromPrefs() {
        val base = prefs.modelBaseUrl
        val host = Uri.parse(base).host
        val provider = ModelPlatforms.ALL.firstOrNull { it.checkUrl.isNotBlank() && Uri.parse(it.checkUrl).host == host }?.id ?: "other"
        // Offline, only a notice is shown; the settings stay in prefs and onConnected sends them
        // again.
        if (!withClient { it.sendModelSet(provider, base, prefs.modelName, prefs.modelKey) }) {
            chatStore.addSystem(getString(R.string.model_deferred_msg))
        }
    }

    fun poolAccepted(): Boolean = prefs.poolAccepted

    /** Выбор, сделанный без связи: уходит при следующем подключении. */
    @Volatile private var poolUnsent = false

    fun sendPoolConsent(accept: Boolean) {
        // The choice is saved locally first, so a later pool.ack or reconnect works from this
        // value.
        prefs.poolAccepted = accept
        // Set when nothing was queued because there was no link; onConnected re-sends and
        // recomputes it.
        poolUnsent = !withClient { it.sendPoolConsent(accept) }
    }

    // ── Чат ──────────────────────────────────────────────────────────────

    /** Отправляет сообщение (или ставит в очередь без связи); false — не принято. */
    fun sendChat(text: String, photo: PreparedPhoto? = null): Boolean {
        // The limit is 8 KiB of UTF-8: 3000 Cyrillic letters (6000 bytes) pass, 5000 (10000 bytes)
        // are refused.
        if (text.toByteArray(Charsets.UTF_8).size > 8 * 1024) {
            chatStore.addSystem(ChatStore.HUMAN_TOO_LONG); return false
        }
        // Only one reply can be awaited at a time; a second message is refused rather than queued.
        if (chatStore.waitingReplyId != null) {
            chatStore.addSystem(ChatStore.HUMAN_BUSY); return false
        }
        val msgId = newId()
        if (ServiceEvents.isRelocateCommand(text)) log(LogType.AGENT, getString(R.string.log_relocate_start))
        val c = client
        if (c == null || !c.connected) {
            // Offline messages go to the outbox; null means the outbox is full and the message is
            // refused.
            if (chatStore.enqueueOutbox(msgId, text, photo) == null) {
                chatStore.addSystem(ChatStore.OUTBOX_FULL); return false
            }
            return true
        }
        val m = chatStore.addUser(text, photo)
        // The user bubble is added first so its key ties the tracked entry to that message.
        sendTracked(c, ChatStore.OutboxEntry(m.key, msgId, text, photo))
        return true
    }

    private fun sendTracked(c: ScpClient, e: ChatStore.OutboxEntry) {
        // Pending state and the awaited reply are set on the calling thread before the send is
        // queued, so "chat.start" or "chat.delta" arriving quickly already finds waitingReplyId.
        chatStore.trackPending(e.msgId, e.text, e.photo, e.key)
        chatStore.startReply(e.msgId)
        net.execute {
            try {
                c.sendChat(e.msgId, chatId(), e.text, e.photo, prefs.modelName)
                runOnUiThread { chatStore.markOutboxSent(e.key) }
            } catch (t: Exception) {
                // A PhotoTooLarge message is shown as is; any other error gets the generic
                // send-failure prefix.
                val human = if (t is PhotoTooLarge) t.message ?: "" else ChatStore.HUMAN_SEND_FAIL + (t.message ?: "")
                runOnUiThread { chatStore.failReply(e.msgId, human) }
            }
        }
    }

    /** Очередь без связи: отправляется по порядку после восстановления. */
    private fun drainOutbox(c: ScpClient) {
        // All entries are taken, only the first is sent, and the rest go back to the front in
        // order. Each later "chat.done" or "chat.error" calls this again, so the queue drains one
        // message per finished reply.
        val entries = chatStore.drainOutbox()
        if (entries.isEmpty()) return
        val first = entries.first()
        chatStore.markOutboxSending(first.key)
        sendTracked(c, first)
        chatStore.requeueOutboxFront(entries.drop(1))
    }

    /**
     * One chat id per device, derived from devId.
     */
    private fun chatId(): String = "chat-" + prefs.devId

    // ── Задачи и отчёт ───────────────────────────────────────────────────

    fun submitTask(task: String, workdir: String, session: String, timeoutS: Int) {
        val id = newId()
        // The job is recorded before sending; offline, the same id is overwritten with status
        // "rejected".
        jobStore.put(JobEntry(id, task, workdir))
        answerText = ""
        if (!withClient { it.submitJob(id, task, workdir, session, timeoutS) }) {
            jobStore.put(JobEntry(id, task, workdir, status = "rejected"))
        }
    }

    fun buildSupportReport(): String {
        val link = ArrayList<Pair<String, String>>()
        link.add("connected" to isConnected.toString())
        client?.let { c ->
            link.add("endpoint" to (c.currentEndpoint ?: ""))
            link.add("handshake_ms" to c.handshakeMs.toString())
            // One row per endpoint from the last race: the time when it succeeded, otherwise its
            // error text.
            c.lastRace.forEach { r -> link.add("race ${r.endpoint}" to if (r.ok) "${r.ms} ms" else r.err) }
        }
        link.add("banned" to pathQuality.bannedEndpoints().joinToString())
        val tf = java.text.SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val splash = listOf(
            "start_ms" to splashStartMs.toString(),
            "end_ms" to splashEndMs.toString(),
            "percent" to splashPercent.toString(),
            "events" to bootEvents.rendered { tf.format(java.util.Date(it)) },
        )
        val device = listOf(
            "android" to android.os.Build.VERSION.SDK_INT.toString(),
            "model" to android.os.Build.MODEL,
            "device" to (deviceSeedOrNull()?.let { LogsReport.deviceHash(it) } ?: ""),
            "lang" to prefs.appLang(),
        )
        // The server section stays empty until a "model.state" has arrived.
        val server = lastModelState?.let { listOf("model" to ModelSet.stateLabel(it)) } ?: emptyList()
        return LogsReport.build(System.currentTimeMillis(), device, link, splash,
            LogsReport.chatEventsOf(chatStore.all()), server, logStore.all())
    }

    /** Отчёт, собранный без связи: уходит при следующем подключении. */
    @Volatile private var reportUnsent: String? = null

    /** false — связи нет, отчёт ждёт на устройстве до следующего подключения. */
    fun sendSupportReport(report: String): Boolean {
        if (!isConnected) { reportUnsent = report; return false }
        // true means the send was queued, not that the gateway acknowledged it; the reply arrives
        // as "support.ack".
        return withClient { it.sendSupport(newId(), prefs.devId, versionName(), report) }
    }

    // ── Подписки ─────────────────────────────────────────────────────────

    fun setSubStateListener(l: ((JSONObject?) -> Unit)?) { subStateListener = l }
    fun setSubResultListener(l: ((String, Boolean, String, String) -> Unit)?) { subResultListener = l }

    fun requestSubStatus() { withClient { it.sendSubStatus(newId()) } }

    fun sendSubScreenshots(platform: String, images: List<ByteArray>) {
        // Everything runs in one net task, so the begin frame and every image go out in order.
        // With 3 images the indices are 1, 2, 3 and only index 3 is marked last; an empty list
        // sends just a begin with count 0.
        withClient { c ->
            c.sendSubBegin(platform, images.size)
            val id = newId()
            images.forEachIndexed { i, b ->
                c.sendSubImage(id, i + 1, ScpCrypto.b64(b), i == images.size - 1)
            }
        }
    }

    fun toggleSpryMusic() {
        WolfPlayer.playPause()
    }

    // ── Музыка ───────────────────────────────────────────────────────────

    /** Начало grace-окна (0 — нет), см. [AutoMusic]. */
    private var graceStartMs = 0L
    /**
     * Updated from each "sub.state" and used in the header status.
     */
    @Volatile private var subExtended = false

    /**
     * UI work is posted to the main thread; the playback state is also reported to the gateway
     * when connected.
     */
    private val playerListener: () -> Unit = {
        runOnUiThread { showPlayer(); updateHeader() }
        val c = client
        if (c != null && c.connected) withClient { it.sendMusicState(newId(), WolfPlayer.isPlaying, WolfPlayer.currentTitle()) }
    }

    private fun bindPlayer() {
        WolfPlayer.addListener(playerListener)
        val panel = findViewById<View>(R.id.playerPanel)
        findViewById<View>(R.id.btnWolfiivese).setOnClickListener {
            panel.visibility = if (panel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            // Opening the panel shows the hint, and the main handler hides it after
            // PLAYER_HINT_MS.
            if (panel.visibility == View.VISIBLE) {
                val hint = findViewById<View>(R.id.tvPlayerHint)
                hint.visibility = View.VISIBLE
                main.postDelayed({ hint.visibility = View.GONE }, PLAYER_HINT_MS)
            }
        }
        findViewById<View>(R.id.btnPlayerToggle).setOnClickListener { WolfPlayer.playPause() }
        findViewById<View>(R.id.btnPlayerPrev).setOnClickListener { WolfPlayer.restart() }
        findViewById<View>(R.id.btnPlayerNext).setOnClickListener { WolfPlayer.restart() }
        showPlayer()
    }

    private fun showPlayer() {
        findViewById<TextView>(R.id.tvPlayerTrack).text =
            WolfPlayer.currentTitle().ifBlank { getString(R.string.player_track_placeholder) }
        findViewById<ImageButton>(R.id.btnPlayerToggle)
            .setImageResource(if (WolfPlayer.isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
    }

    /** При запуске: играть по настройке, а отказ из-за тишины или другого плеера даёт grace-окно. */
    private fun autoMusic() {
        // A music-stream volume of 0 counts as silent and isMusicActive as another player; both
        // feed AutoMusic.decide together with the saved setting.
        val am = getSystemService(AUDIO_SERVICE) as android.media.AudioManager
        val d = AutoMusic.decide(prefs.autoMusic,
            am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) == 0, am.isMusicActive)
        if (d == AutoMusic.Decision.PLAY) WolfPlayer.play()
        else if (AutoMusic.grantsGrace(d)) graceStartMs = System.currentTimeMillis()
        // The outcome is logged either way, as a LIMIT entry.
        log(LogType.LIMIT, getString(if (d == AutoMusic.Decision.PLAY) R.string.log_music_on else R.string.log_music_off))
    }

    // ── Связь ────────────────────────────────────────────────────────────

    /** Отправка кадра в сетевом потоке; false — связи нет. */
    private fun withClient(send: (ScpClient) -> Unit): Boolean {
        // The connection check runs on the calling thread. Send errors are only written to the
        // journal, never returned, so true means queued.
        val c = client
        if (c == null || !c.connected) {
            log(LogType.LINK, getString(R.string.status_offline))
            return false
        }
        net.execute {
            try { send(c) } catch (e: Exception) { log(LogType.ERROR, e.message ?: e.toString()) }
        }
        return true
    }

    private fun newId(): String = UUID.randomUUID().toString()

    fun deviceSeedOrNull(): ByteArray? =
        prefs.devSeedToken.ifBlank { null }?.let { try { KeystoreCipher.decrypt(this, it) } catch (_: Exception) { null } }

    /** Новый 32-байтный сид устройства (хранится зашифрованным KeystoreCipher). */
    fun newDeviceSeed(): ByteArray {
        val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // Storing a new seed resets prefs.enrolled, and that value is passed to the next
        // ScpClient.
        prefs.devSeedToken = KeystoreCipher.encrypt(this, seed)
        prefs.enrolled = false
        return seed
    }

    fun connectFromPrefs() {
        // Сначала сменить текущего клиента, потом закрыть старого: его обрыв уже не текущий.
        val old = client
        // The old client is detached before closing, so its disconnect callback no longer matches
        // client and is ignored.
        client = null
        old?.close()
        wantLink = true
        connecting = true
        updateHeaderLater()
        // The device id is generated once, as "android-" plus the first 8 characters of a random
        // UUID.
        if (prefs.devId.isBlank()) prefs.devId = "android-" + newId().take(8)
        val cfg = ScpConfig("", 0, prefs.serverKey.trim(), prefs.pairCode.trim(), prefs.devId)
        // pathQuality drops endpoints recorded as bad, e.g. after handshake timeouts in
        // onDisconnected.
        val endpoints = pathQuality.filter(prefs.endpoints())
        net.execute {
            try {
                // Seed decryption and client construction run on the net thread, not the UI
                // thread.
                val seed = deviceSeedOrNull() ?: newDeviceSeed()
                var made: ScpClient? = null
                val c = ScpClient(
                    endpoints = endpoints,
                    serverPub = cfg.serverPubB64.ifBlank { null }?.let { ScpCrypto.b64d(it) },
                    devId = cfg.devId,
                    devSeed = seed,
                    pairCode = cfg.pairCode.ifBlank { null },
                    // Обрыв клиента, которого уже сменил новый (Save на связи), ничего не меняет.
                    listener = object : ScpClient.Listener by this@MainActivity {
                        // Every other callback is delegated to the activity; only onDisconnected
                        // is filtered by identity, so a replaced client's drop changes nothing.
                        override fun onDisconnected(reason: String) {
                            if (client === made) this@MainActivity.onDisconnected(reason)
                        }
                    },
                    allowTofu = true,
                    enrolled = prefs.enrolled,
                )
                made = c
                // Published before connect() so onConnected's `client ?: return` finds it.
                client = c
                c.connect(net)
            } catch (e: Exception) {
                // A failed setup only logs and clears connecting; no reconnect is scheduled on
                // this path.
                connecting = false
                log(LogType.ERROR, e.message ?: e.toString())
                updateHeaderLater()
            }
        }
    }

    fun disconnect() {
        // Clearing wantLink stops onDisconnected from scheduling a reconnect; the client reference
        // itself is kept.
        wantLink = false
        connecting = false
        client?.close()
        updateHeaderLater()
    }

    private fun updateHeaderLater() = runOnUiThread {
        updateHeader()
        connectionListener?.invoke()
    }

    override fun onConnected(regdNow: Boolean) {
        // Ignored if the client was already detached by a newer connectFromPrefs.
        val c = client ?: return
        connecting = false
        prefs.enrolled = true
        if (regdNow) log(LogType.LINK, getString(R.string.auth_ok_regd))
        bootEvent("connected")
        net.execute {
            // A probe ping (its answer is recorded as the "probe" boot event) and a server-list
            // request go out first.
            try { c.ping("probe"); c.sendSrvGet() } catch (_: Exception) {}
        }
        // Настройки модели, сохранённые без связи, уходят с каждым новым подключением.
        if (prefs.modelKey.isNotBlank() && prefs.modelBaseUrl.isNotBlank()) sendModelSetFromPrefs()
        if (poolUnsent) sendPoolConsent(prefs.poolAccepted)
        // The field is cleared before resending; if the link is gone again, sendSupportReport
        // stores the report once more.
        reportUnsent?.let { reportUnsent = null; sendSupportReport(it) }
        runOnUiThread {
            // The restored-link notice appears only if a link error was shown during the outage.
            if (chatStore.hasLinkStatus()) {
                chatStore.setLinkStatus(null)
                chatStore.addSystem(ChatStore.LINK_RESTORED)
            }
            drainOutbox(c)
        }
        updateHeaderLater()
    }

    override fun onLog(level: String, msg: String) {
        // Level "!" becomes an error entry; every other level is logged as LINK.
        log(if (level == "!") LogType.ERROR else LogType.LINK, msg)
    }

    override fun onDisconnected(reason: String) {
        val c = client
        flags = StateGate.NONE
        // Endpoints whose last race failed with an error containing "таймаут" are reported to
        // pathQuality, which filters the endpoints on the next connect.
        c?.lastRace?.filter { !it.ok && "таймаут" in it.err }?.map { it.endpoint }
            ?.let { pathQuality.recordHandshakeTimeouts(it) }
        log(LogType.LINK, getString(R.string.link_closed_fmt, reason))
        getUploader().interrupt()
        runOnUiThread {
            // Unanswered messages are held for resend with a no-link notice, and the visible link
            // error is set only while a reconnect is wanted.
            chatStore.holdPendingForResend(null, ChatStore.HUMAN_NO_LINK)
            if (wantLink) chatStore.setLinkStatus(ChatStore.humanLinkError(reason))
        }
        // Keeps the header in connecting state during the reconnect delay when the link is wanted.
        connecting = wantLink
        updateHeaderLater()
        if (wantLink) {
            log(LogType.LINK, getString(R.string.link_reconnect_fmt, RECONNECT_MS / 1000))
            // The reconnect runs only if the link is still wanted and no other connect has
            // replaced the client in the meantime, so a manual reconnect is not doubled.
            main.postDelayed({ if (wantLink && client === c) connectFromPrefs() }, RECONNECT_MS)
        }
    }

    override fun onPingAnswered(id: String) = bootEvent("probe")

    override fun onServerKeyPinned(pub: ByteArray) {
        // Stored key is passed as serverPub by the next connectFromPrefs, so later connections
        // check against it.
        prefs.serverKey = ScpCrypto.b64(pub)
        log(LogType.LINK, getString(R.string.key_pinned_fmt, ScpCrypto.fingerprint(pub)))
    }

    override fun onPathChosen(endpoint: String, ms: Long) {
        log(LogType.LINK, getString(R.string.path_chosen_fmt, endpoint, ms))
        bootEvent("path")
    }

    /** Сообщения сессии от шлюза (имена — как у заглушки шлюза в stubs/). */
    override fun onSessionMessage(json: JSONObject) {
        // Dispatch is by the "t" field; "id" ties replies to chat messages, jobs, uploads or
        // support reports.
        val id = json.optString("id")
        when (json.optString("t")) {
            "state" -> {
                flags = StateGate.parse(json)
                bootEvent("greet")
                getUploader().resumeAfterState()
                updateHeaderLater()
            }
            "pong" -> bootEvent("pong")
            "chat.start" -> runOnUiThread { if (chatStore.waitingReplyId != id) chatStore.startReply(id) }
            "chat.delta" -> {
                // Служебные строки агента («Шаг N: выполняю …») — в журнал, а не в пузырь ответа.
                val text = json.optString("text")
                // Lines that ServiceEvents recognises go only to the journal and never reach the
                // reply bubble.
                val journal = ServiceEvents.journalText(text)
                if (journal != null) log(LogType.AGENT, journal)
                else runOnUiThread { chatStore.appendDelta(id, text) }
            }
            "chat.done" -> runOnUiThread {
                chatStore.finishReply(id, json.optString("text"), false)
                chatStore.persist()
                // The relocate check reads the last agent message after finishReply has stored the
                // final text.
                val reply = chatStore.all().lastOrNull { it.from == "agent" }?.text.orEmpty()
                if (ServiceEvents.isRelocateDone(reply)) log(LogType.AGENT, getString(R.string.log_relocate_done))
                // Finishing a reply frees the chat, so the next outbox entry is sent.
                client?.let { if (it.connected) drainOutbox(it) }
            }
            "chat.error" -> runOnUiThread {
                chatStore.failReply(id, ChatStore.HUMAN_FALLBACK)
                client?.let { if (it.connected) drainOutbox(it) }
            }
            "job.status" -> {
                // The job may be nested under "job" or sent at top level. Fields missing from the
                // message keep their previous values, and exit_code is changed only when present.
                val j = json.optJSONObject("job") ?: json
                val old = jobStore.get(j.optString("id")) ?: JobEntry(j.optString("id"), j.optString("task"))
                val e = old.copy(
                    status = j.optString("status", old.status),
                    exitCode = if (j.has("exit_code")) j.optInt("exit_code") else old.exitCode,
                    answer = j.optString("answer", old.answer),
                )
                jobStore.put(e)
                // answerText keeps the last non-blank answer; a blank one does not clear it.
                if (e.answer.isNotBlank()) answerText = e.answer
                log(LogType.AGENT, e.renderLine())
            }
            "srv.list" -> {
                srvList = Servers.parse(json)
                srvListListener?.invoke()
            }
            "pool.ack" -> {
                val (accept, since) = PoolState.parseAck(json)
                // The gateway's answer overrides the locally saved consent.
                prefs.poolAccepted = accept
                if (json.has("credits")) {
                    val (given, taken) = PoolState.parseCredits(json.optJSONObject("credits"))
                    // Credits update only the credit fields, keeping any server lists already
                    // received.
                    srvList = (srvList ?: Servers.SrvList(emptyList(), emptyList(), 0, 0))
                        .copy(creditsGivenS = given, creditsTakenS = taken)
                }
                poolAckListener?.invoke(accept, since)
            }
            "model.state" -> lastModelState = ModelSet.parseState(json.optJSONObject("model") ?: json)
            "sub.state" -> {
                val sub = json.optJSONObject("sub")
                val st = SubsState.parse(sub)
                subDeepLink = st.deepLink
                subExtended = st.extended
                updateHeaderLater()
                runOnUiThread { subStateListener?.invoke(sub) }
            }
            "sub.result" -> runOnUiThread {
                subResultListener?.invoke(json.optString("platform"), json.optBoolean("ok"),
                    json.optString("note"), json.optString("reason"))
            }
            "support.ack" -> supportAckListener?.invoke(id, json.optString("status"), json.optString("note"))
            "file.ready" -> getUploader().onReady(id, json.optLong("offset"))
            "file.ack" -> getUploader().onAck(id, json.optInt("seq"), json.optLong("received"))
            "file.done" -> getUploader().onDone(id, json.optString("path"), json.optLong("size"),
                json.optString("sha"), json.optLong("chars"))
            "file.error" -> getUploader().onError(id, json.optString("reason"))
            else -> log(LogType.SERVER, json.toString())
        }
    }

    /** Журнал на диске: строка — запись (время, тип, текст). */
    private class FilePersistence(private val file: File) : LogStore.Persistence {
        /**
         * One tab-separated line per entry, e.g. "123\tLINK\tok".
         */
        override fun append(entry: LogEntry) = file.appendText(line(entry))
        override fun rewrite(entries: List<LogEntry>) = file.writeText(entries.joinToString("") { line(it) })
        override fun clear() { file.delete() }
        /**
         * Lines with fewer than three fields or an unknown type name are dropped; an unreadable
         * time becomes 0. Tabs inside the text survive because the split stops at three fields.
         */
        override fun load(): List<LogEntry> = if (!file.isFile) emptyList() else file.readLines().mapNotNull { l ->
            val p = l.split('\t', limit = 3)
            val type = LogType.entries.firstOrNull { it.name == p.getOrNull(1) }
            if (p.size == 3 && type != null) LogEntry(p[0].toLongOrNull() ?: 0L, type, p[2]) else null
        }

        /**
         * Newlines in the text become spaces so each entry stays on one line.
         */
        private fun line(e: LogEntry) = "${e.timeMs}\t${e.type.name}\t${e.text.replace('\n', ' ')}\n"
    }

    companion object {
        /**
         * Delay before an automatic reconnect, also shown in seconds in the journal.
         */
        private const val RECONNECT_MS = 3000L
        private const val KEY_SPLASH_START = "splash_start_ms"
    }
}
