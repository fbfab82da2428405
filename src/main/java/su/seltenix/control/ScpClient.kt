/*
 * Keeps one encrypted, length-framed session with a gateway: connect() hands run() to an executor,
 * which races the configured endpoints, adopts the first attempt that passes the handshake, and
 * then reads frames until the socket fails or close() is called. Each racing thread calls
 * openAndHandshake, which opens TCP, runs handshake and returns an Attempt holding the socket,
 * streams and both session keys; run() copies these into the shared session fields. Public send
 * methods build JSON with the companion builders and pass through sendJson, sendEncrypted and
 * sendEncryptedTo, where writeLock serializes frames from caller threads, the heartbeat thread and
 * pong replies. Incoming frames are decrypted with readKey; server pings are answered in place and
 * other JSON objects go to the Listener. The closing and running flags link close(), the heartbeat
 * and the read loop, so that any of them can end the session and run() reports it through
 * onDisconnected.
 */
package su.seltenix.control

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketOption
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиент протокола SCP v1.
 *
 * Соединение:
 *  1. TCP-connect на адреса из [endpoints] (гонка: каждый следующий адрес
 *     стартует через staggerMs, побеждает первый, прошедший рукопожатие).
 *  2. Handshake: эфемерный X25519 + проверка Ed25519-подписи транскрипта
 *     ключом сервера; при [allowTofu] и наличии кода сопряжения ключ
 *     закрепляется при первом подключении.
 *  3. AuthMsg: сид устройства подписывает транскрипт; код сопряжения и
 *     pub устройства — только в режиме сопряжения.
 *  4. Шифрованный канал AES-256-GCM, кадры u32-BE длина + конверт
 *     (версия, случайный 12-байтный nonce, шифротекст).
 *
 * Heartbeat: ping раз в heartbeatIntervalMs; пропавший сервер ловится
 * таймаутом чтения (idleTimeoutMs).
 */
class ScpClient(
    private val endpoints: List<String>,
    private val serverPub: ByteArray?, // null — закрепление ключа при первом подключении
    private val devId: String,
    private val devSeed: ByteArray,
    private val pairCode: String?, // код сопряжения (как введён), если есть
    private val listener: Listener,
    private val allowTofu: Boolean = false, // принять первый увиденный ключ
    private val connectTimeoutMs: Int = 8000,
    private val handshakeTimeoutMs: Int = 8000,
    private val idleTimeoutMs: Int = 90_000,
    private val heartbeatIntervalMs: Long = 30_000,
    /** true — устройство уже сопряжено: при наличии кода сопряжения
     *  сначала пробуется обычная аутентификация. */
    private val enrolled: Boolean = false,
) {
    /**
     * Validation runs in the constructor, so bad configuration fails at creation rather than
     * inside a race thread: parseEndpoint throws IllegalArgumentException for each malformed entry
     * (its result is discarded here), and require throws for an empty list or wrong key sizes.
     */
    init {
        require(endpoints.isNotEmpty()) { "не заданы адреса шлюза" }
        endpoints.forEach { parseEndpoint(it) }
        require(devSeed.size == 32) { "seed устройства: нужно 32 байта" }
        require(serverPub == null || serverPub.size == 32) { "публичный ключ сервера: нужно 32 байта" }
    }

    /**
     * This one SecureRandom supplies the ephemeral X25519 seed, the 16-byte client nonce and the
     * fresh 12-byte GCM nonce that seal draws for each frame.
     */
    private val random = SecureRandom()
    /**
     * Guards the writeOut and key swap in run() and in closeQuietly, and serializes whole frames
     * in sendEncryptedTo, so that one thread's length header and payload are not interleaved with
     * another thread's frame.
     */
    private val writeLock = Any()
    /**
     * Set to true only once a race winner is adopted; cleared by close() and in run()'s finally.
     * The read loop and each heartbeat tick check it.
     */
    private val running = AtomicBoolean(false)
    /**
     * Set by close(), and nothing in this class clears it, so once close() has run the instance
     * will not bring up another session, and any later failure is reported as "отключено" instead
     * of a humanError text.
     */
    private val closing = AtomicBoolean(false)
    /**
     * Makes the ids of heartbeat pings distinct within this instance: hb-1, hb-2 and so on.
     */
    private val hbCounter = AtomicLong()

    // Шаг запуска очередного адреса в гонке, мс.
    private val staggerMs = 200L

    // Текущая сессия.
    private var socket: Socket? = null
    /**
     * The run() thread fills these from the winning Attempt. writeOut and the keys are replaced
     * under writeLock, while readIn is used only by the run() thread; closeQuietly clears all of
     * them.
     */
    private var writeOut: OutputStream? = null
    private var readIn: DataInputStream? = null
    private var writeKey: ByteArray? = null
    private var readKey: ByteArray? = null
    /**
     * A new executor is created for each session in startHeartbeat; it is shut down by close() and
     * again in run()'s finally.
     */
    private var heartbeat: ScheduledThreadPoolExecutor? = null

    /**
     * True from just before startHeartbeat until run()'s finally block; volatile so that other
     * threads can poll it.
     */
    @Volatile
    var connected: Boolean = false
        private set

    /**
     * Taken from the winner of the race and not cleared on disconnect, so after a drop it still
     * names the last path that was used.
     */
    @Volatile
    var currentEndpoint: String? = null
        private set

    /**
     * The winner's Attempt.ms. Its clock starts before the TCP connect, so the value covers
     * connect time plus the handshake.
     */
    @Volatile
    var handshakeMs: Long = 0
        private set

    /**
     * Итог попытки по одному адресу в последней гонке; адреса, не
     * успевшие завершиться до победителя, записываются как отменённые.
     */
    data class RaceResult(
        val endpoint: String,
        val ok: Boolean,
        val ms: Long,
        /** Пусто при успехе. */
        val err: String,
    )

    /**
     * A copy of raceResults taken once raceConnections returns. Cancelled endpoints are already
     * listed by then, and later edits to raceResults do not show up here.
     */
    @Volatile
    var lastRace: List<RaceResult> = emptyList()
        private set
    /**
     * Copy-on-write because race threads add entries concurrently, while the run() thread copies
     * the list and appends the cancelled entries.
     */
    private val raceResults = CopyOnWriteArrayList<RaceResult>()

    // Этап соединения — для текста причины обрыва.
    private enum class Phase { CONNECT, HANDSHAKE, SESSION }

    /**
     * Only humanError reads this, to choose the wording of a failure; run() moves it to SESSION
     * once the winner is adopted.
     */
    @Volatile
    private var phase: Phase = Phase.CONNECT

    /** true — AuthMsg последнего рукопожатия ушёл с кодом сопряжения. */
    @Volatile
    var lastAuthUsedPair: Boolean = false
        private set

    /** События соединения. */
    interface Listener {
        /** [regdNow] — значение regd из auth_ok. */
        fun onConnected(regdNow: Boolean)
        /**
         * level is a short tag; this class passes "i", "d" and "!".
         */
        fun onLog(level: String, msg: String)
        /**
         * Called on the run() thread with a readable reason; after close() the reason is
         * "отключено".
         */
        fun onDisconnected(reason: String)
        /** Отправлен pong на ping сервера с этим [id]. */
        fun onPingAnswered(id: String) {}
        /** Ключ сервера закреплён при первом подключении. */
        fun onServerKeyPinned(pub: ByteArray) {}
        /** Прочие кадры сессии. */
        fun onSessionMessage(json: JSONObject)

        /** Гонка выиграна адресом [endpoint] с рукопожатием за [ms] мс. */
        fun onPathChosen(endpoint: String, ms: Long) {}
    }

    /** Запускает цикл сессии в [executor]: гонка → рукопожатие → чтение кадров до обрыва. */
    fun connect(executor: ExecutorService) {
        // run() blocks through the race and the whole read loop, so it occupies an executor thread
        // for the entire session.
        executor.execute { run() }
    }

    /** Закрывает сокет и останавливает heartbeat; run-цикл сообщает «отключено». */
    fun close() {
        // closing is set first so that run()'s catch block sees it. Closing the socket unblocks a
        // readFrame waiting in run(), which then throws and reports "отключено".
        closing.set(true)
        running.set(false)
        heartbeat?.shutdownNow()
        try { socket?.close() } catch (_: Exception) {}
    }

    /** Кадр ping. */
    fun ping(id: String) = sendJson(JSONObject().put("t", "ping").put("id", id))

    /** Кадр job.submit (kind agent.run); пустые workdir и session не отправляются. */
    fun submitJob(
        jobId: String,
        task: String,
        workdir: String,
        session: String,
        timeoutS: Int,
    ) {
        // timeout_s is always sent, zero included; only blank workdir and session are left out.
        val job = JSONObject()
            .put("id", jobId)
            .put("kind", "agent.run")
            .put("task", task)
            .put("timeout_s", timeoutS)
        if (workdir.isNotBlank()) job.put("workdir", workdir)
        if (session.isNotBlank()) job.put("session", session)
        sendJson(JSONObject().put("t", "job.submit").put("job", job))
    }

    /** Кадр job.cancel для задания [jobId]. */
    fun cancelJob(jobId: String) {
        sendJson(JSONObject().put("t", "job.cancel").put("id", jobId))
    }

    /** Кадр chat.send без вложения. */
    fun sendChat(msgId: String, chatId: String, text: String) {
        sendJson(chatSendJson(msgId, chatId, text, null))
    }

    /** Кадр chat.send; [attachment] уходит в attachments, пустой [modelPref] не отправляется. */
    fun sendChat(msgId: String, chatId: String, text: String, attachment: PreparedPhoto?, modelPref: String = "") {
        sendJson(chatSendJson(msgId, chatId, text, attachment, modelPref))
    }

    /** Кадр chat.abort для сообщения [msgId]. */
    fun abortChat(msgId: String) {
        sendJson(JSONObject().put("t", "chat.abort").put("id", msgId))
    }

    /** Кадр support.report (см. [supportReportJson]). */
    fun sendSupport(msgId: String, deviceId: String, appVersion: String, payload: String) {
        sendJson(supportReportJson(msgId, deviceId, appVersion, payload))
    }

    /** Кадр sub.request. */
    fun sendSubRequest(msgId: String) {
        sendJson(JSONObject().put("t", "sub.request").put("id", msgId))
    }

    /** Кадр sub.status. */
    fun sendSubStatus(msgId: String) {
        sendJson(JSONObject().put("t", "sub.status").put("id", msgId))
    }

    /** Кадр sub.confirm для платформы [platform]. */
    fun sendSubConfirm(msgId: String, platform: String) {
        sendJson(subConfirmJson(msgId, platform))
    }

    /** Кадр music.state (см. [musicStateJson]). */
    fun sendMusicState(msgId: String, playing: Boolean, track: String) {
        sendJson(musicStateJson(msgId, playing, track))
    }

    /** Кадр srv.get. */
    fun sendSrvGet() = sendJson(JSONObject().put("t", "srv.get"))

    /** Кадр pool.consent: согласие [accept] с версией текста v1 и долей 10. */
    fun sendPoolConsent(accept: Boolean) {
        // The same accept, text version and share values are sent twice: at the top level and
        // nested under "consent".
        sendJson(
            JSONObject()
                .put("t", "pool.consent")
                .put("accept", accept)
                .put("text_version", PoolState.TEXT_VERSION)
                .put("share_percent", PoolState.SHARE_PERCENT)
                .put(
                    "consent",
                    JSONObject()
                        .put("accept", accept)
                        .put("text_version", PoolState.TEXT_VERSION)
                        .put("share_percent", PoolState.SHARE_PERCENT),
                ),
        )
    }

    /** Кадр model.set (см. [modelSetJson]); при пустом [baseUrl] — IOException, кадр не уходит. */
    fun sendModelSet(provider: String, baseUrl: String, model: String, secret: String) {
        // modelSetJson returns null only for a base URL that is blank after trimming; throwing
        // here makes the refusal visible to the caller instead of silently sending nothing.
        val frame = modelSetJson(provider, baseUrl, model, secret)
            ?: throw IOException("model.set: пустой base_url — кадр не отправляется")
        sendJson(frame)
    }

    /** Кадр file.begin: файл [name] размером [size] байт, начиная с [offset]. */
    fun sendFileBegin(id: String, name: String, size: Long, mime: String, offset: Long) =
        sendJson(fileBeginJson(id, name, size, mime, offset))

    /** Кадр file.chunk: [dataB64] — данные в base64, [last] — последний чанк. */
    fun sendFileChunk(id: String, seq: Int, dataB64: String, last: Boolean) =
        sendJson(fileChunkJson(id, seq, dataB64, last))

    /** Кадр file.end с SHA-256 файла в hex. */
    fun sendFileEnd(id: String, sha256Hex: String) =
        sendJson(fileEndJson(id, sha256Hex))

    /** Кадр sub.begin: сколько sub.image уйдёт для [platform]. */
    fun sendSubBegin(platform: String, count: Int) =
        sendJson(subBeginJson(platform, count))

    /** Кадр sub.image: [dataB64] — данные в base64, [last] — последний кадр. */
    fun sendSubImage(id: String, seq: Int, dataB64: String, last: Boolean) =
        sendJson(subImageJson(id, seq, dataB64, last))

    /**
     * Runs the whole session lifecycle on the executor thread: race, adopt the winner into the
     * session fields, start the heartbeat, notify the listener, then read frames until running
     * clears or an exception escapes. Every exit goes through finally, which clears connected,
     * stops the heartbeat and closes the socket.
     */
    private fun run() {
        try {
            listener.onLog(
                "i",
                ScpPhrases.txt(
                    "scp_log_fan",
                    "Подключение: веер из %1${'$'}d адрес(ов), шаг %2${'$'}d мс …",
                    endpoints.size,
                    staggerMs,
                ),
            )
            // Drops the previous run's entries so that lastRace describes only this race.
            raceResults.clear()
            val winner = raceConnections()
            lastRace = raceResults.toList()
            // null means every endpoint failed, or close() opened the latch during the stagger.
            // The last recorded error is quoted, or "нет попыток" when nothing was recorded.
            if (winner == null) {
                throw ScpException(
                    "сервер недоступен — ни один из ${endpoints.size} адресов не ответил " +
                        "(последнее: ${raceResults.lastOrNull()?.err ?: "нет попыток"})",
                )
            }
            currentEndpoint = winner.endpoint
            handshakeMs = winner.ms
            listener.onLog(
                "i",
                ScpPhrases.txt(
                    "scp_log_path",
                    "Путь выбран: %1${'$'}s (рукопожатие %2${'$'}d мс)",
                    currentEndpoint,
                    winner.ms,
                ),
            )
            listener.onPathChosen(currentEndpoint!!, winner.ms)

            val sock = winner.sock
            phase = Phase.SESSION
            // Switches from handshakeTimeoutMs to idleTimeoutMs. With the defaults, a server that
            // stays silent for 90 s makes readFrame throw SocketTimeoutException, which humanError
            // turns into "сервер не отвечает больше 90 с".
            sock.soTimeout = idleTimeoutMs // таймаут простоя сессии
            socket = sock
            readIn = winner.input
            // The output stream and keys are installed under writeLock, the same lock closeQuietly
            // takes when it clears writeOut.
            synchronized(writeLock) {
                writeOut = winner.out
                writeKey = winner.writeKey
                readKey = winner.readKey
            }
            // running is set before closing is checked. If close() ran earlier, the check throws
            // and finally tears everything down; if close() runs later, it clears running again.
            running.set(true)
            // close() landed during the race: the won session is not brought up.
            if (closing.get()) throw ScpException("отключено")
            lastAuthUsedPair = winner.pairUsed
            connected = true
            startHeartbeat()
            // Fires only for the adopted attempt, so a key accepted by a losing or failed attempt
            // is never reported for pinning.
            winner.pinnedPub?.let { listener.onServerKeyPinned(it) }
            listener.onLog(
                "i",
                ScpPhrases.txt(
                    "scp_log_connected",
                    "Соединение установлено (сессия SCP v1, шифрование AES-256-GCM)",
                ),
            )
            listener.onConnected(winner.regd)

            // Чтение кадров сессии. readFrame блокируется до данных либо
            // срабатывания SO_TIMEOUT (idleTimeoutMs); таймаут уходит в
            // общую обработку ошибок ниже.
            while (running.get()) {
                // An IOException (timeout, EOF, reset) ends the session through the outer catch.
                // Any other Throwable, such as a failed GCM tag check, skips only that frame, and
                // reading continues.
                val plain = try {
                    recvEncrypted()
                } catch (e: IOException) {
                    throw e
                } catch (t: Throwable) {
                    listener.onLog(
                        "!",
                        ScpPhrases.txt(
                            "scp_log_badframe",
                            "Не удалось расшифровать кадр — пропущен (%1${'$'}s)",
                            t.javaClass.simpleName,
                        ),
                    )
                    continue
                }
                val json = try {
                    JSONObject(String(plain, Charsets.UTF_8))
                } catch (_: Throwable) {
                    listener.onLog(
                        "!",
                        ScpPhrases.txt(
                            "scp_log_badjson",
                            "Кадр не разобран (не JSON) — проигнорирован",
                        ),
                    )
                    continue
                }
                // Server pings are answered here and never reach onSessionMessage.
                if (json.optString("t") == "ping") {
                    answerServerPing(json)
                    continue
                }
                // Сбой обработчика одного кадра не рвёт соединение: кадр
                // пропускается с записью в журнал.
                try {
                    listener.onSessionMessage(json)
                } catch (t: Throwable) {
                    listener.onLog(
                        "!",
                        ScpPhrases.txt(
                            "scp_log_unhandled",
                            "Сообщение t=%1${'$'}s не обработано (игнорирую): %2${'$'}s",
                            json.optString("t"),
                            t.message ?: t.javaClass.simpleName,
                        ),
                    )
                }
            }
            // Reached only when the loop finds running cleared after handling a frame; a close()
            // that interrupts a blocked read ends up in the catch block instead.
            listener.onDisconnected("соединение закрыто")
        } catch (t: Throwable) {
            // После нашего же close() чтение падает — это не ошибка,
            // причина тогда «отключено».
            val reason = if (closing.get()) "отключено" else humanError(t)
            // Failures caused by our own close() are not logged as errors; only the listener is
            // told.
            if (!closing.get()) listener.onLog("!", "Ошибка соединения: $reason")
            listener.onDisconnected(reason)
        } finally {
            // Runs on every exit path, including a close() that landed during the race, so the
            // heartbeat and socket never outlive run().
            connected = false
            running.set(false)
            heartbeat?.shutdownNow()
            closeQuietly()
        }
    }

    /** Понятная причина обрыва или отказа для журнала и UI. */
    private fun humanError(t: Throwable): String {
        // Branch order matters: the checks on type plus phase come before the generic ones, and
        // message matching is a case-insensitive substring search. For example, a SocketException
        // whose message contains "reset" gives the TCP RST text in any phase, while an
        // ScpException outside the handshake passes its own message through unchanged.
        val detail = t.message ?: t.toString()
        return when {
            t is SocketTimeoutException && phase == Phase.HANDSHAKE ->
                "сервер не ответил на рукопожатие (таймаут ${handshakeTimeoutMs / 1000} с)"
            t is SocketTimeoutException && phase == Phase.SESSION ->
                "сервер не отвечает больше ${idleTimeoutMs / 1000} с"
            t is EOFException && phase == Phase.HANDSHAKE ->
                "пир закрыл соединение во время рукопожатия (EOF)"
            t is EOFException -> "пир закрыл соединение (EOF)"
            t is SocketException && detail.contains("abort", true) ->
                "обрыв: локальная сеть разорвала соединение (connection abort) — кто закрыл: локально/сеть"
            t is SocketException && detail.contains("reset", true) ->
                "пир сбросил соединение (TCP RST) — кто закрыл: пир"
            t is SocketException && detail.contains("broken pipe", true) ->
                "пир недоступен (broken pipe) — кто закрыл: пир"
            t is SocketException ->
                "сетевая ошибка сокета: $detail"
            phase == Phase.HANDSHAKE && t is ScpException ->
                "рукопожатие отклонено: $detail"
            t is ScpException -> detail
            phase == Phase.CONNECT ->
                "не удалось подключиться к серверу: $detail"
            else -> "${t.javaClass.simpleName}: $detail"
        }
    }

    /**
     * Гонка по адресам: каждый следующий адрес стартует через [staggerMs]
     * и проходит connect+handshake+auth на своём потоке. Первый, прошедший
     * рукопожатие, побеждает; остальные потоки прерываются, а попытка,
     * завершившаяся после победы, закрывает свой сокет. Неудачи до победы
     * пишутся в журнал и в [raceResults]. Если все упали — null.
     */
    private fun raceConnections(): Attempt? {
        // compareAndSet on this reference picks a single winner even when two attempts finish at
        // the same moment.
        val winner = AtomicReference<Attempt?>(null)
        // Counts failures recorded while no winner exists. When the count reaches endpoints.size,
        // the latch opens with no winner: with three endpoints, the third failure's increment
        // returns 3 and calls countDown.
        val failures = AtomicInteger(0)
        // Opened by whichever comes first: a winning attempt, the last counted failure, or a
        // thread that sees close() after its stagger. Any later countDown calls do nothing.
        val settled = CountDownLatch(1)

        val threads = endpoints.mapIndexed { idx, ep ->
            Thread({
                try {
                    // Endpoint idx waits staggerMs × idx before starting: with 200 ms, the third
                    // address (idx 2) starts at 400 ms. An interrupt during this sleep ends the
                    // thread through the InterruptedException catch.
                    if (idx > 0) Thread.sleep(staggerMs * idx)
                    // A close() during the stagger still releases the latch, so run() returns.
                    if (closing.get()) { settled.countDown(); return@Thread }
                    // A thread whose turn comes after a winner exists records nothing; the caller
                    // thread later lists its endpoint as cancelled.
                    if (winner.get() != null) return@Thread
                    val t0 = System.currentTimeMillis()
                    var attempt: Attempt? = null
                    var err: Throwable? = null
                    // Сопряжённое устройство с кодом сначала пробует обычную
                    // аутентификацию; при отказе — повтор с кодом сопряжения.
                    val usePairFirst = if (enrolled) {
                        pairCode.isNullOrBlank()
                    } else {
                        true
                    }
                    // How usePairFirst works out: not enrolled gives pair mode first; enrolled
                    // without a code gives true, but handshake sends the code only when it is
                    // non-blank, so the auth is plain; enrolled with a code tries plain first and
                    // falls back to pair mode below.
                    try {
                        attempt = openAndHandshake(ep, usePair = usePairFirst)
                    } catch (e: Throwable) {
                        // Only a failed plain-first attempt is retried, and only when a pairing
                        // code exists. The retry opens a fresh TCP connection because
                        // openAndHandshake has already closed the first socket.
                        if (!usePairFirst) {
                            if (pairCode.isNullOrBlank()) {
                                err = e
                            } else {
                                listener.onLog(
                                    "d",
                                    ScpPhrases.txt(
                                        "scp_log_pair_retry",
                                        "%1${'$'}s: шлюз не узнал устройство — повторяю рукопожатие с кодом сопряжения",
                                        ep,
                                    ),
                                )
                                try {
                                    attempt = openAndHandshake(ep, usePair = true)
                                } catch (e2: Throwable) {
                                    err = e2
                                }
                            }
                        } else {
                            err = e
                        }
                    }
                    // Measured from t0 before the first attempt, so a failure after a pairing
                    // retry reports the time of both attempts together.
                    val ms = System.currentTimeMillis() - t0
                    if (attempt != null) {
                        // A success that loses the compareAndSet closes its own socket, since no
                        // other code holds a reference to it.
                        if (winner.compareAndSet(null, attempt)) {
                            raceResults.add(RaceResult(ep, true, attempt.ms, ""))
                            listener.onLog("d", ScpPhrases.txt("scp_log_hs_ms", "%1${'$'}s: рукопожатие прошло за %2${'$'}d мс", ep, attempt.ms))
                            settled.countDown()
                        } else {
                            try { attempt.sock.close() } catch (_: Exception) {}
                        }
                    } else {
                        val e = err ?: IOException("неизвестная ошибка рукопожатия")
                        // Одна понятная причина (отказ / таймаут / EOF) вместо сырого исключения.
                        val msg = when (e) {
                            is ScpException -> "рукопожатие отклонено: ${e.message}"
                            is SocketTimeoutException ->
                                "сервер не ответил на рукопожатие (таймаут ${handshakeTimeoutMs / 1000} с)"
                            is EOFException ->
                                "сервер закрыл соединение во время рукопожатия"
                            else -> e.message ?: e.toString()
                        }
                        listener.onLog("!", "$ep: $msg")
                        // Failures that arrive after a winner are only logged: they are neither
                        // recorded nor counted, so they cannot reopen the latch or clash with the
                        // cancelled entries.
                        if (winner.get() == null) {
                            raceResults.add(RaceResult(ep, false, ms, msg))
                            if (failures.incrementAndGet() == endpoints.size) settled.countDown()
                        }
                    }
                } catch (_: InterruptedException) {
                    // попытка прервана после победы другого пути
                }
            }, "scp-race-$idx").apply {
                // Daemon threads, so an attempt still blocked in connect or a read does not keep
                // the process alive.
                isDaemon = true
            }
        }
        threads.forEach { it.start() }

        // There is no timeout on this wait; it relies on each attempt ending through its own
        // connect and read timeouts, or on close().
        settled.await()
        val w = winner.get()
        if (w != null) {
            // остальные попытки прерываются сразу
            threads.forEach { if (it !== Thread.currentThread()) it.interrupt() }
            // адреса без итога записываются как отменённые
            val done = raceResults.map { it.endpoint }.toSet()
            endpoints
                .filter { it !in done }
                .forEach {
                    raceResults.add(
                        RaceResult(
                            it,
                            false,
                            0,
                            ScpPhrases.txt("scp_race_cancelled", "отменена (быстрее другой путь)"),
                        ),
                    )
                }
        }
        return w
    }

    /** Открывает TCP и проводит рукопожатие с аутентификацией; при сбое
     *  сокет закрывается, исключение пробрасывается. */
    private fun openAndHandshake(ep: String, usePair: Boolean): Attempt {
        listener.onLog("d", ScpPhrases.txt("scp_log_trying", "Пробую %1${'$'}s …", ep))
        // t0 is taken before the TCP connect, so Attempt.ms (and later handshakeMs) includes
        // connect time.
        val t0 = System.currentTimeMillis()
        val sock = connectTcp(ep, connectTimeoutMs)
        try {
            // Disables Nagle's algorithm so that small JSON frames such as ping are sent without
            // delay.
            sock.tcpNoDelay = true
            tuneKeepAlive(sock)
            // Bounds each blocking handshake read; run() replaces it with idleTimeoutMs once this
            // attempt wins.
            sock.soTimeout = handshakeTimeoutMs // таймаут рукопожатия
            val input = DataInputStream(BufferedInputStream(sock.getInputStream()))
            val out = DataOutputStream(BufferedOutputStream(sock.getOutputStream()))
            val hs = handshake(input, out, usePair)
            val ms = System.currentTimeMillis() - t0
            return Attempt(ep, sock, input, out, hs.writeKey, hs.readKey, hs.regd, hs.pinnedPub, ms, hs.pairUsed)
        } catch (e: Throwable) {
            try { sock.close() } catch (_: Exception) {}
            throw e
        }
    }

    /**
     * Включает keep-alive и, если доступен android.net.ExtendedSocketOptions,
     * задаёт через reflection TCP_KEEPIDLE=30, TCP_KEEPINTVL=15, TCP_KEEPCNT=3.
     * Любой сбой оставляет настройки по умолчанию.
     */
    private fun tuneKeepAlive(sock: Socket) {
        try {
            // keepAlive is set before the reflective tuning, so it stays on even when that tuning
            // fails, for example when Class.forName cannot find the class off Android.
            sock.keepAlive = true
            val opt = Class.forName("android.net.ExtendedSocketOptions")
            val setOption = Socket::class.java.getMethod(
                "setOption",
                SocketOption::class.java,
                Any::class.java,
            )
            fun field(name: String) = opt.getField(name).get(null) as SocketOption<*>
            // With these values the kernel starts probing after 30 s of silence and sends up to 3
            // probes 15 s apart, so a dead peer is detected roughly 30 + 3 × 15 = 75 s after the
            // last traffic.
            setOption.invoke(sock, field("TCP_KEEPIDLE"), 30)
            setOption.invoke(sock, field("TCP_KEEPINTVL"), 15)
            setOption.invoke(sock, field("TCP_KEEPCNT"), 3)
        } catch (_: Throwable) {
            // оставляем дефолтный keep-alive
        }
    }

    /**
     * Wraps any connect failure in an IOException with a short text: a timeout becomes "таймаут 8
     * с" with the default 8000 ms, and other errors keep their message. The unconnected socket is
     * closed first.
     */
    private fun connectTcp(spec: String, timeoutMs: Int): Socket {
        val addr = parseEndpoint(spec)
        val s = Socket()
        try {
            s.connect(addr, timeoutMs)
            return s
        } catch (e: Exception) {
            try { s.close() } catch (_: Exception) {}
            throw IOException(
                if (e is SocketTimeoutException) "таймаут ${timeoutMs / 1000} с" else (e.message ?: e.toString()),
            )
        }
    }

    /**
     * Both keys are 32-byte halves of the HKDF output. pinnedPub is non-null only when TOFU
     * accepted the server key in this handshake.
     */
    private class HandshakeResult(
        val writeKey: ByteArray,
        val readKey: ByteArray,
        val regd: Boolean,
        val pinnedPub: ByteArray?,
        val pairUsed: Boolean,
    )

    /**
     * Everything run() needs to adopt a winning connection; ms covers both connect and handshake
     * time.
     */
    private class Attempt(
        val endpoint: String,
        val sock: Socket,
        val input: DataInputStream,
        val out: DataOutputStream,
        val writeKey: ByteArray,
        val readKey: ByteArray,
        val regd: Boolean,
        val pinnedPub: ByteArray?,
        val ms: Long,
        val pairUsed: Boolean,
    )

    /**
     * Runs in this order: plaintext ClientHello, plaintext ServerHello, server key check,
     * signature check over the transcript, key derivation, then an encrypted AuthMsg and auth_ok.
     * A mismatch throws ScpException, and a field missing from ServerHello makes getString throw
     * JSONException.
     */
    private fun handshake(
        input: DataInputStream,
        out: DataOutputStream,
        usePair: Boolean,
    ): HandshakeResult {
        // Кадр 1 — ClientHello.
        val ephSeed = ByteArray(32).also(random::nextBytes)
        /**
         * ephSeed never leaves this method; it is used again only in x25519Shared, so every
         * handshake uses a fresh key pair.
         */
        val ephPub = ScpCrypto.x25519Public(ephSeed)
        val nc = ByteArray(16).also(random::nextBytes)
        val hello = JSONObject().apply {
            put("m", "hello")
            put("v", ScpConst.VERSION)
            put("eph", ScpCrypto.b64(ephPub))
            put("nc", ScpCrypto.b64(nc))
            put("dev", devId)
            // Unix time in seconds.
            put("ts", System.currentTimeMillis() / 1000)
        }
        writeFrame(out, hello.toString().toByteArray(Charsets.UTF_8))
        listener.onLog("d", "ClientHello отправлен (dev=$devId)")

        // Кадр 2 — ServerHello.
        val sh = JSONObject(String(readFrame(input), Charsets.UTF_8))
        /**
         * Both the message type and the protocol version must match before any field of
         * ServerHello is read.
         */
        if (sh.optString("m") != "hello_ack" || sh.optInt("v") != ScpConst.VERSION) {
            throw ScpException("неожиданный ответ сервера (m=${sh.optString("m")} v=${sh.optInt("v")})")
        }
        val ephS = ScpCrypto.b64d(sh.getString("eph"))
        val ns = ScpCrypto.b64d(sh.getString("ns"))
        val pubS = ScpCrypto.b64d(sh.getString("pub"))
        val sig = ScpCrypto.b64d(sh.getString("sig"))

        // Без сохранённого ключа сервера предъявленный ключ принимается
        // только при разрешённом TOFU и наличии кода сопряжения.
        var pinnedPub: ByteArray? = null
        val serverPub = this.serverPub
        if (serverPub == null) {
            // A pinned key lives only in the handshake result until run() adopts the winner and
            // calls onServerKeyPinned.
            if (allowTofu && !pairCode.isNullOrBlank()) {
                pinnedPub = pubS
                listener.onLog(
                    "i",
                    ScpPhrases.txt(
                        "scp_log_pin",
                        "Первое подключение: закрепляю ключ сервера (%1${'$'}s)",
                        ScpCrypto.fingerprint(pubS),
                    ),
                )
            } else {
                throw ScpException("не задан ключ сервера, а закрепление без кода сопряжения запрещено")
            }
        } else {
            // Сохранённый ключ: предъявленный обязан совпасть, иначе разрыв.
            if (!pubS.contentEquals(serverPub)) {
                listener.onLog(
                    "!",
                    ScpPhrases.txt(
                        "scp_log_key_mismatch",
                        "Сервер предъявил ДРУГОЙ ключ (%1${'$'}s); сохранён %2${'$'}s",
                        ScpCrypto.fingerprint(pubS),
                        ScpCrypto.fingerprint(serverPub),
                    ),
                )
                throw ScpException("ключ сервера не совпадает с сохранённым — возможен MITM, соединение разорвано")
            }
        }

        /**
         * The transcript is the tag bytes, client ephemeral pub, server ephemeral pub, client
         * nonce and server nonce, in that order. The server's sig and the device's authSig both
         * cover exactly these bytes, so reordering them breaks both checks.
         */
        val transcript = ScpConst.TRANSCRIPT_TAG.toByteArray(Charsets.US_ASCII) + ephPub + ephS + nc + ns
        /**
         * With TOFU, pinnedPub equals pubS; otherwise serverPub is non-null here, because the null
         * branch above either pinned a key or threw.
         */
        val verifyKey = pinnedPub ?: serverPub!!
        if (!ScpCrypto.ed25519Verify(verifyKey, transcript, sig)) {
            throw ScpException("подпись сервера не сошлась")
        }
        listener.onLog("d", ScpPhrases.txt("scp_log_hello", "ServerHello принят: подпись сервера проверена, ключ совпадает"))

        // Сессионные ключи: общий секрет X25519 → HKDF (соль — SHA-256 от "SCP1"+nc+ns) → два ключа.
        val ss = ScpCrypto.x25519Shared(ephSeed, ephS)
        val salt = MessageDigest.getInstance("SHA-256").let {
            it.update("SCP1".toByteArray(Charsets.US_ASCII)); it.update(nc); it.update(ns); it.digest()
        }
        /**
         * 64 bytes are requested so that the output splits into two AES-256 keys, one for each
         * direction.
         */
        val okm = ScpCrypto.hkdfSha256(ss, salt, ScpConst.KEY_INFO.toByteArray(Charsets.US_ASCII), 64)
        val wk = okm.copyOfRange(0, 32) // клиент → сервер
        val rk = okm.copyOfRange(32, 64) // сервер → клиент
        /**
         * The shared secret is wiped as soon as both keys have been derived.
         */
        ss.fill(0)

        // AuthMsg — шифрованным каналом.
        val authSig = ScpCrypto.ed25519Sign(devSeed, transcript)
        val auth = JSONObject().apply {
            put("m", "auth")
            put("sig", ScpCrypto.b64(authSig))
        }
        // Код сопряжения и pub устройства уходят только при usePair и непустом коде.
        val pairUsed = usePair && !pairCode.isNullOrBlank()
        if (pairUsed) {
            // The code is trimmed, encoded as UTF-8 and then base64, and is sent together with the
            // device's Ed25519 public key derived from devSeed.
            auth.put("pair", ScpCrypto.b64(pairCode!!.trim().toByteArray(Charsets.UTF_8)))
            auth.put("pub", ScpCrypto.b64(ScpCrypto.ed25519Public(devSeed)))
        }
        /**
         * AuthMsg is the first encrypted frame. It uses this attempt's own stream and key rather
         * than the session fields, because the attempt has not won yet.
         */
        sendEncryptedTo(out, wk, auth.toString().toByteArray(Charsets.UTF_8))
        listener.onLog("d", ScpPhrases.txt("scp_log_auth", "AuthMsg отправлен%1${'$'}s", if (pairUsed) ScpPhrases.txt("scp_log_auth_pair", " (режим сопряжения)") else ScpPhrases.txt("scp_log_auth_plain", " (обычная аутентификация)")))

        /**
         * The reply is decrypted with rk; a GCM failure or a non-JSON reply throws, and the
         * attempt fails.
         */
        val ok = JSONObject(String(recvFrom(input, rk), Charsets.UTF_8))
        if (ok.optString("m") != "auth_ok") {
            throw ScpException("сервер не подтвердил аутентификацию (m=${ok.optString("m")})")
        }
        /**
         * regd defaults to false when auth_ok does not carry it.
         */
        return HandshakeResult(wk, rk, ok.optBoolean("regd", false), pinnedPub, pairUsed)
    }

    /**
     * Ответ pong на ping сервера — в обход listener.onSessionMessage;
     * сбой отправки только пишется в журнал.
     */
    private fun answerServerPing(req: JSONObject) {
        // The server's id is echoed back; optString returns an empty string when id is absent.
        val id = req.optString("id")
        try {
            sendJson(JSONObject().put("t", "pong").put("id", id))
            listener.onLog("i", ScpPhrases.txt("scp_log_pong_ok", "ответил на ping сервера id=%1${'$'}s", id))
            listener.onPingAnswered(id)
        } catch (t: Throwable) {
            listener.onLog(
                "!",
                ScpPhrases.txt(
                    "scp_log_pong_fail",
                    "pong (id=%1${'$'}s) не ушёл: %2${'$'}s",
                    id,
                    t.message ?: t.javaClass.simpleName,
                ),
            )
        }
    }

    /**
     * A single-thread daemon scheduler: the first ping goes out after one full interval (30 s by
     * default), then one per interval. A send failure calls close(), which closes the socket so
     * that the read in run() throws and the session ends with "отключено".
     */
    private fun startHeartbeat() {
        val hb = ScheduledThreadPoolExecutor(1) { r ->
            Thread(r, "scp-heartbeat").apply { isDaemon = true }
        }
        heartbeat = hb
        hb.scheduleAtFixedRate({
            try {
                if (running.get()) ping("hb-${hbCounter.incrementAndGet()}")
            } catch (_: Exception) {
                close() // run-цикл сам закроет сокеты и сообщит об обрыве
            }
        }, heartbeatIntervalMs, heartbeatIntervalMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Runs from run()'s finally after the socket is closed. writeOut is cleared under writeLock so
     * it does not change while another thread is writing a frame.
     */
    private fun closeQuietly() {
        try { socket?.close() } catch (_: Exception) {}
        synchronized(writeLock) { writeOut = null }
        readIn = null
        // With the keys cleared, any later send call fails in sendEncrypted with "нет сессионного
        // ключа" before it touches a stream.
        writeKey = null
        readKey = null
    }

    // --- фрейминг + шифрование (транспорт) -----------------------------

    private fun readFrame(input: DataInputStream): ByteArray {
        // Reads a 4-byte big-endian length and then exactly that many bytes; readFully throws
        // EOFException if the stream ends partway through.
        val hdr = ByteArray(4)
        input.readFully(hdr)
        // The mask with 0xFF stops sign extension: the header 00 00 01 2C gives 300. A first byte
        // of 0x80 or more makes len negative, which the range check below rejects.
        val len = ((hdr[0].toInt() and 0xFF) shl 24) or
            ((hdr[1].toInt() and 0xFF) shl 16) or
            ((hdr[2].toInt() and 0xFF) shl 8) or
            (hdr[3].toInt() and 0xFF)
        // readFrame and writeFrame share the MAX_FRAME bound, and a zero-length frame is rejected
        // in both directions.
        if (len < 1 || len > ScpConst.MAX_FRAME) {
            throw ScpException("размер кадра вне диапазона: $len")
        }
        val buf = ByteArray(len)
        input.readFully(buf)
        return buf
    }

    /**
     * The same range check as readFrame, applied before any byte is written, so an invalid size
     * never leaves a half-written frame on the stream.
     */
    private fun writeFrame(out: OutputStream, payload: ByteArray) {
        if (payload.isEmpty() || payload.size > ScpConst.MAX_FRAME) {
            throw ScpException("размер кадра вне диапазона: ${payload.size}")
        }
        val n = payload.size
        // Each ushr followed by toByte keeps one byte, giving the same big-endian header that
        // readFrame parses; flush pushes it through the BufferedOutputStream at once.
        out.write(byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()))
        out.write(payload)
        out.flush()
    }

    /**
     * Envelope layout: version byte 1, then a fresh random 12-byte nonce, then the ciphertext with
     * the 16-byte GCM tag that doFinal appends. A 100-byte plaintext gives 1 + 12 + 116 = 129
     * bytes.
     */
    private fun seal(key: ByteArray, plain: ByteArray): ByteArray {
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            javax.crypto.Cipher.ENCRYPT_MODE,
            javax.crypto.spec.SecretKeySpec(key, "AES"),
            javax.crypto.spec.GCMParameterSpec(128, nonce),
        )
        val ct = cipher.doFinal(plain)
        return ByteArray(1 + 12 + ct.size).also {
            it[0] = 1
            System.arraycopy(nonce, 0, it, 1, 12)
            System.arraycopy(ct, 0, it, 13, ct.size)
        }
    }

    /**
     * At least 29 bytes are required: the version byte, the nonce and a tag over an empty
     * plaintext. The nonce is read in place from env[1..12], and the ciphertext plus tag starts at
     * offset 13; a wrong key or any altered byte makes doFinal throw AEADBadTagException.
     */
    private fun open(key: ByteArray, env: ByteArray): ByteArray {
        if (env.size < 1 + 12 + 16 || env[0].toInt() != 1) {
            throw ScpException("повреждённый конверт")
        }
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            javax.crypto.Cipher.DECRYPT_MODE,
            javax.crypto.spec.SecretKeySpec(key, "AES"),
            javax.crypto.spec.GCMParameterSpec(128, env, 1, 12),
        )
        return cipher.doFinal(env, 13, env.size - 13)
    }

    // Кадры сессии: ключи и потоки текущего соединения.
    private fun sendEncrypted(plain: ByteArray) {
        // Uses the current session's key and stream; with no session in place it throws
        // ScpException, checking the key before the stream.
        val key = writeKey ?: throw ScpException("нет сессионного ключа")
        val out = writeOut ?: throw ScpException("соединение закрыто")
        sendEncryptedTo(out, key, plain)
    }

    /**
     * Called only from the read loop in run(), the one thread that reads readIn.
     */
    private fun recvEncrypted(): ByteArray {
        val key = readKey ?: throw ScpException("нет сессионного ключа")
        val input = readIn ?: throw ScpException("соединение закрыто")
        return recvFrom(input, key)
    }

    /**
     * Shared by handshake, which passes the attempt's own stream and key, and by sendEncrypted,
     * which passes the session fields.
     */
    private fun sendEncryptedTo(out: OutputStream, key: ByteArray, plain: ByteArray) {
        // Запись кадров сериализуется через writeLock.
        synchronized(writeLock) { writeFrame(out, seal(key, plain)) }
    }

    private fun recvFrom(input: DataInputStream, key: ByteArray): ByteArray = open(key, readFrame(input))

    /**
     * Every public send method ends here: the JSON text is encoded as UTF-8, then sealed and
     * framed.
     */
    private fun sendJson(obj: JSONObject) = sendEncrypted(obj.toString().toByteArray(Charsets.UTF_8))

    /**
     * Pure builders that need no connection; the instance send methods wrap them, and they can be
     * called on their own to produce a frame body.
     */
    companion object {
        /** Максимум тела отчёта support.report в байтах UTF-8; длиннее — обрезается. */
        const val MAX_SUPPORT_PAYLOAD = 256 * 1024

        /** Интервал heartbeat для музыки, мс. */
        const val MUSIC_HEARTBEAT_MS = 60_000L

        /** Кадр music.state; track добавляется только при playing и непустом [track]. */
        fun musicStateJson(
            msgId: String,
            playing: Boolean,
            track: String,
        ): JSONObject {
            // The music object always carries playing; track is added only while playing with a
            // non-blank title.
            val music = JSONObject().put("playing", playing)
            if (playing && track.isNotBlank()) music.put("track", track)
            return JSONObject().put("t", "music.state").put("id", msgId).put("music", music)
        }

        /**
         * Кадр support.report; [payload] длиннее [MAX_SUPPORT_PAYLOAD] байт
         * обрезается с видимой пометкой.
         */
        fun supportReportJson(
            msgId: String,
            deviceId: String,
            appVersion: String,
            payload: String,
        ): JSONObject {
            // The cut is made at a byte offset, so it can split a multi-byte UTF-8 character;
            // decoding replaces the broken tail with a replacement character instead of failing.
            // For a 300 KiB payload, the first 262144 bytes are kept and the marker is appended,
            // so the result is slightly over the limit.
            val p = if (payload.toByteArray(Charsets.UTF_8).size > MAX_SUPPORT_PAYLOAD) {
                payload.toByteArray(Charsets.UTF_8).copyOfRange(0, MAX_SUPPORT_PAYLOAD).toString(Charsets.UTF_8) + "\n[обрезано до лимита 256 КиБ]"
            } else payload
            return JSONObject().put("t", "support.report").put("id", msgId).put(
                "support",
                JSONObject().put("device_id", deviceId).put("app_version", appVersion).put("payload", p),
            )
        }

        /**
         * Кадр chat.send; [attachment] уходит единственным элементом
         * attachments, пустой [modelPref] не отправляется.
         */
        fun chatSendJson(
            msgId: String,
            chatId: String,
            text: String,
            attachment: PreparedPhoto?,
            modelPref: String = "",
        ): JSONObject {
            // chat_id and text are always present; model_pref and attachments appear only when
            // given.
            val chat = JSONObject().put("chat_id", chatId).put("text", text)
            if (modelPref.isNotBlank()) chat.put("model_pref", modelPref)
            if (attachment != null) {
                chat.put("attachments", JSONArray().put(PhotoWire.attachmentJson(attachment)))
            }
            return JSONObject().put("t", "chat.send").put("id", msgId).put("chat", chat)
        }

        /** Кадр sub.confirm: {t,id,sub:{platforms:{<platform>:{}}}}. */
        fun subConfirmJson(msgId: String, platform: String): JSONObject {
            // The platform name becomes a key that maps to an empty object, for example
            // {"platforms":{"x":{}}} for platform "x".
            val sub = JSONObject().put("platforms", JSONObject().put(platform, JSONObject()))
            return JSONObject().put("t", "sub.confirm").put("id", msgId).put("sub", sub)
        }

        fun fileBeginJson(id: String, name: String, size: Long, mime: String, offset: Long): JSONObject =
            JSONObject().put("t", "file.begin").put("id", id).put("name", name)
                .put("size", size).put("mime", mime).put("offset", offset)

        // seq and last are sent unchanged; ordering chunks and marking the last one is left to the
        // caller.
        fun fileChunkJson(id: String, seq: Int, dataB64: String, last: Boolean): JSONObject =
            JSONObject().put("t", "file.chunk").put("id", id).put("seq", seq)
                .put("data", dataB64).put("last", last)

        fun fileEndJson(id: String, sha256Hex: String): JSONObject =
            JSONObject().put("t", "file.end").put("id", id).put("sha256", sha256Hex)

        /** Кадр sub.begin: {t,platform,count}. */
        fun subBeginJson(platform: String, count: Int): JSONObject =
            JSONObject().put("t", "sub.begin").put("platform", platform).put("count", count)

        /** Кадр sub.image: {t,id,seq,data,last}. */
        fun subImageJson(id: String, seq: Int, dataB64: String, last: Boolean): JSONObject =
            JSONObject().put("t", "sub.image").put("id", id).put("seq", seq)
                .put("data", dataB64).put("last", last)

        /**
         * Кадр model.set: {t,provider,base_url,model,api_key}; api_key —
         * [secret] как есть, даже пустой. Пустой [baseUrl] → null.
         */
        fun modelSetJson(provider: String, baseUrl: String, model: String, secret: String): JSONObject? {
            // Only base_url can produce null. provider and model are trimmed but may end up blank,
            // and secret is sent untrimmed.
            val base = baseUrl.trim()
            if (base.isBlank()) return null
            return JSONObject()
                .put("t", "model.set")
                .put("provider", provider.trim())
                .put("base_url", base)
                .put("model", model.trim())
                .put("api_key", secret)
        }

        /**
         * host:port → InetSocketAddress. Принимает IPv4, [IPv6]:port и
         * имя хоста. Порт обязателен.
         */
        fun parseEndpoint(spec: String): InetSocketAddress {
            // Bracketed form: the host sits between '[' and the first ']', and the port follows an
            // optional ':'. Otherwise the last ':' splits host from port. Examples: "[::1]:443"
            // gives ::1 and 443, "gw.local:9000" gives gw.local and 9000, and ":80" is rejected
            // because the colon sits at index 0.
            val s = spec.trim()
            val host: String
            val portStr: String
            if (s.startsWith("[")) {
                val close = s.indexOf(']')
                // close <= 0 cannot happen after startsWith("["), so in practice this rejects only
                // a missing ']', for which indexOf returns -1.
                if (close <= 0) throw IllegalArgumentException("плохой адрес: $spec")
                host = s.substring(1, close)
                portStr = s.substring(close + 1).removePrefix(":")
            } else {
                // Splitting at the last colon means an unbracketed IPv6 literal is split at its
                // final colon and read as host plus port.
                val idx = s.lastIndexOf(':')
                if (idx <= 0) throw IllegalArgumentException("плохой адрес (нет порта): $spec")
                host = s.substring(0, idx)
                portStr = s.substring(idx + 1)
            }
            val port = portStr.toIntOrNull() ?: throw IllegalArgumentException("плохой порт в адресе: $spec")
            if (port !in 1..65535) throw IllegalArgumentException("порт вне диапазона: $spec")
            // The InetSocketAddress constructor tries to resolve the host name now; a failed
            // lookup gives an unresolved address rather than an exception, and the later connect
            // in connectTcp fails instead.
            return InetSocketAddress(host, port)
        }
    }
}
