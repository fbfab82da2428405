package su.seltenix.control

import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Single-active, resumable file uploader over the existing SCP connection.
 * Splits a staged file into control frames:
 * `file.begin`→`file.ready`(offset)→`file.chunk`×N→`file.ack`→`file.end`→`file.done`.
 * `received` follows the gateway-reported byte offset, so a re-`begin` resumes
 * from the last confirmed byte.
 *
 * Progress is persisted so an interrupted upload can be restored after an app
 * restart.
 *
 * All wire I/O runs on the dedicated single-thread `upExec`; send failures there
 * are caught and turned into [interrupt] so the watchdog can retry.
 *
 * A watchdog inspects the active upload every 2 s. While the client is connected
 * and the upload waits for `file.ready` / `file.ack` (or is interrupted), it asks
 * [ClipUpload.RetryWatch] what to do: resend the pending frame, roll back to the
 * last confirmed byte and re-`begin`, or give up and show the retry message.
 * After `file.end` it gives up once no `file.done` came within [DONE_FAIL_MS].
 */
class ClipUploader(private val act: MainActivity) {

    class Active(
        val id: String,
        val file: File,
        val name: String,
        val size: Long,
        val mime: String,
        val shaHex: String,
        // Live progress and state flags. Mutated by the reader/upload threads,
        // read by the watchdog → @Volatile.
        @Volatile var received: Long = 0L,           // bytes confirmed by the gateway
        @Volatile var nextChunk: Int = 0,
        @Volatile var nextSeq: Int = 1,
        @Volatile var awaitingReady: Boolean = true,  // true from file.begin until file.ready lands
        @Volatile var awaitingAck: Boolean = false,   // true while the current file.chunk awaits file.ack
        // file.end sent, now awaiting file.done/file.error (NOT file.ack).
        @Volatile var awaitingDone: Boolean = false,
        @Volatile var doneSentMs: Long = 0L,          // stamp for the done-deadline
        // Transfer interrupted; a resend or re-begin is needed.
        @Volatile var interrupted: Boolean = false,
        // Set once the watchdog gives up: it stands down and the Retry action owns
        // recovery. Reset by retryFailed().
        @Volatile var failed: Boolean = false,
        // Mid-flow retry state machine (see ClipUpload.RetryWatch).
        val watch: ClipUpload.RetryWatch = ClipUpload.RetryWatch(),
    ) {
        /**
         * received * 100 is computed as a Long, so large files do not overflow Int. For example,
         * size 1000 and received 250 give 25. Size 0 gives 0 instead of dividing by zero.
         */
        val progressPct: Int
            get() = if (size > 0L) (received * 100 / size).toInt().coerceIn(0, 100) else 0
    }

    private val busy = AtomicBoolean(false)
    @Volatile var active: Active? = null
        private set

    /** Invoked (on whichever thread the state changed) after an upload-state
     *  mutation so the activity can refresh its view. */
    @Volatile var progressListener: (() -> Unit)? = null

    private val upExec: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "clip-upload").apply { isDaemon = true } }
    private val watchdog: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "clip-watchdog").apply { isDaemon = true } }

    init {
        // First pass runs 2 s after construction, then every 2 s. safeTick swallows everything
        // because a task that throws under scheduleAtFixedRate gets no further runs.
        watchdog.scheduleAtFixedRate({ safeTick() }, 2, 2, TimeUnit.SECONDS)
    }

    /**
     * A failed upload still counts as uploading until cancel, file.done or a dropping file.error.
     */
    fun isUploading(): Boolean = active != null

    fun shutdown() {
        watchdog.shutdownNow()
        // shutdownNow interrupts running tasks and drops queued ones. Both threads are daemons, so
        // they never keep the process alive.
        upExec.shutdownNow()
    }

    private val prefs = Prefs(act)

    private fun persist(a: Active?) {
        if (a == null) prefs.saveClipUpload(null)
        else prefs.saveClipUpload(
            Prefs.ClipUploadSave(a.id, a.file.absolutePath, a.name, a.size, a.mime, a.shaHex, a.received),
        )
    }

    /** Reload a persisted upload after an app restart. Its staging file is the
     *  byte-source; it is marked `interrupted` so resumeAfterState() resends from
     *  the last confirmed byte. If the upload was already complete, or the staging
     *  file is gone or has another size, the save is dropped. */
    fun restoreIfNeeded() {
        if (active != null) return
        val s = prefs.loadClipUpload() ?: return
        // All bytes were already confirmed, so the save is dropped rather than resumed.
        if (s.received >= s.size) { prefs.saveClipUpload(null); return }
        val f = File(s.path)
        // A missing staging file, or one of another length, cannot match the persisted size and
        // hash, so the save is dropped.
        if (!f.isFile || f.length() != s.size) { prefs.saveClipUpload(null); return }
        val a = Active(s.id, f, s.name, s.size, s.mime, s.sha)
        a.received = ClipUpload.resumeOffset(a.size, s.received)
        // These flags let resumeAfterState() pass its guard and make tick() treat the upload as
        // waiting on the gateway.
        a.interrupted = true; a.awaitingReady = true
        a.watch.start(System.currentTimeMillis())
        active = a
        // Blocks start() while the restored upload is active.
        busy.set(true)
        notifyProgress()
        act.logStore.add(LogType.SERVER, "Скрепка: передача «${a.name}» восстановлена с ${a.received} Б")
    }

    // ── Begin ──────────────────────────────────────────────────────────────

    /** Start a fresh upload of a file already staged to [file]. Ignored while
     *  another upload is in progress. */
    fun start(file: File, name: String, size: Long, mime: String) {
        // Only one upload at a time. A second call while busy is dropped silently. busy stays set
        // until cleanup() or the failure branch below clears it, even while the upload is failed
        // or interrupted.
        if (!busy.compareAndSet(false, true)) return
        // SHA-256 on the network executor so the file is never read on the main thread.
        act.netExecutor().execute {
            try {
                val sha = sha256Hex(file)
                // Id is "file-" plus the first 12 hex characters of a random UUID with dashes
                // removed, 17 characters in all.
                val id = "file-" + UUID.randomUUID().toString().replace("-", "").take(12)
                val a = Active(id, file, name, size, mime, sha)
                active = a
                a.watch.start(System.currentTimeMillis())
                persist(a)
                notifyProgress()
                act.runOnUiThread {
                    act.logStore.add(
                        LogType.SERVER,
                        "Скрепка: начинаю передачу «$name» (${ClipState.humanSize(size)})",
                    )
                }
                // A fresh upload always begins at offset 0.
                sendBegin(a, 0L)
            } catch (e: Exception) {
                // Any failure, hashing included, releases busy so a later start() is accepted.
                busy.set(false)
                active = null
                persist(null)
                act.runOnUiThread {
                    act.chatStore.addSystem(
                        T.txt(
                            "clip_send_fail",
                            "Файл не отправился: %1\$s. Попробую, когда вернётся связь.",
                            e.message ?: "ошибка сети",
                        )
                    )
                }
                notifyProgress()
            }
        }
    }

    private fun sendBegin(a: Active, offset: Long) {
        upExec.execute { safeSendBegin(a, offset) }
    }

    /** Send `file.begin` from [offset] on the calling thread; a failure marks the
     *  upload interrupted. */
    private fun safeSendBegin(a: Active, offset: Long) {
        try {
            val c = act.client
            if (c == null || !c.connected) throw IOException("нет подключения")
            // State is reset before the send, not after. A fast file.ready handled on the reader
            // thread would otherwise have awaitingReady set back to true after it. Each begin
            // restarts the chunk index at 0 and seq at 1, because file.ready gives the new base
            // offset.
            a.interrupted = false
            a.awaitingReady = true
            a.awaitingAck = false
            a.awaitingDone = false
            a.nextChunk = 0
            a.nextSeq = 1
            a.watch.onWireActivity(System.currentTimeMillis())
            c.sendFileBegin(a.id, a.name, a.size, a.mime, offset)
        } catch (e: Exception) {
            // busy and active are left as they are, so the upload stays live and the watchdog or
            // resumeAfterState can pick it up again.
            a.interrupted = true
            notifyProgress()
        }
    }

    // ── Reader-thread hooks ───────────────────────────────────────────────

    /** `file.ready` → contiguous upload from the gateway-confirmed [offset]. A ready that no
     *  begin awaits (the answer to a re-sent begin) is ignored, so only one chain of chunks runs. */
    fun onReady(id: String, offset: Long) {
        val a = active ?: return
        if (a.id != id || !a.awaitingReady) return
        a.received = ClipUpload.resumeOffset(a.size, offset)
        a.awaitingReady = false
        a.watch.onProgress(System.currentTimeMillis())      // a real ready reply ends the stall
        // Persisted on every confirmation so a restart resumes from the latest confirmed byte.
        persist(a)
        notifyProgress()
        sendNextChunk(a)
    }

    /** `file.ack` → advance and send the next chunk (back-pressure lives here). */
    fun onAck(id: String, seq: Int, received: Long) {
        val a = active ?: return
        if (a.id != id) return
        a.awaitingAck = false
        a.received = ClipUpload.resumeOffset(a.size, received)
        a.watch.onProgress(System.currentTimeMillis())      // real progress
        persist(a)
        notifyProgress()
        // Once the confirmed offset reaches size, file.end is sent; otherwise the next chunk.
        if (a.received >= a.size) sendEnd(a) else sendNextChunk(a)
    }

    /** Everything is acked — send `file.end` and stamp the start of the
     *  `done`-deadline checked by the watchdog. */
    private fun sendEnd(a: Active) {
        upExec.execute {
            try {
                val c = act.client
                if (c == null || !c.connected) throw IOException("нет подключения")
                // awaitingDone is set before the send so tick() switches to the done-deadline
                // branch even if file.done arrives at once.
                a.awaitingDone = true          // disarm stall detection
                a.doneSentMs = System.currentTimeMillis()
                a.awaitingAck = false
                a.watch.onWireActivity(System.currentTimeMillis())
                c.sendFileEnd(a.id, a.shaHex)
            } catch (e: Exception) { a.awaitingDone = false; interrupt() }
        }
    }

    // ── Sends ─────────────────────────────────────────────────────────────

    private fun sendNextChunk(a: Active) {
        upExec.execute {
            try {
                val c = act.client
                if (c == null || !c.connected) throw IOException("нет подключения")
                // A chunk queued before a re-begin is dropped while file.ready is outstanding.
                // onReady sends from the new offset.
                if (a.awaitingReady) return@execute
                val from = a.received
                val idx = a.nextChunk
                // Covers file.ready reporting offset == size. Nothing is left to send, so it goes
                // straight to file.end.
                if (from >= a.size) {           // nothing left → finish
                    a.awaitingDone = true
                    a.doneSentMs = System.currentTimeMillis()
                    a.watch.onWireActivity(System.currentTimeMillis())
                    c.sendFileEnd(a.id, a.shaHex)
                    return@execute
                }
                sendChunkAt(a, c, from, idx)
            } catch (e: Exception) {
                interrupt()
            }
        }
    }

    /** Read the chunk that starts at the confirmed offset `from` straight from the
     *  staging file, Base64 encode it and send it with the next sequence number,
     *  then advance the chunk and sequence counters. */
    private fun sendChunkAt(a: Active, c: ScpClient, from: Long, idx: Int) {
        val range = ClipUpload.chunkRange(a.size, from, 0)
        // The range is inclusive. For example, first 0 and last 65535 gives a 65536-byte buffer.
        val buf = ByteArray((range.last - range.first + 1L).toInt())
        RandomAccessFile(a.file, "r").use { raf ->
            raf.seek(range.first)
            raf.readFully(buf)
        }
        val last = ClipUpload.isLastChunk(a.size, from, 0)
        a.watch.onWireActivity(System.currentTimeMillis())
        // awaitingAck is set before the send so a fast file.ack cannot be overwritten by it.
        a.awaitingAck = true
        // NO_WRAP keeps the Base64 payload on a single line.
        c.sendFileChunk(a.id, a.nextSeq, Base64.encodeToString(buf, Base64.NO_WRAP), last)
        // Counters advance only after the send returns. A throwing send leaves them unchanged and
        // goes to interrupt().
        a.nextChunk = idx + 1
        a.nextSeq += 1
    }

    // ── Recovery watchdog ─────────────────────────────────────────────────

    /** Upload timing limits, in milliseconds. */
    companion object {
        const val ACK_TIMEOUT_MS = 12_000L
        // Hard ceiling for the gateway's `file.done` after `file.end`.
        const val DONE_FAIL_MS = 120_000L
        const val STALL_FAIL_MS = 60_000L
    }

    /** Never let one bad iteration kill the ScheduledExecutorService task. */
    private fun safeTick() {
        try {
            tick()
        } catch (e: Throwable) {
            // swallow — the next tick tries again
        }
    }

    /** One watchdog pass over the active upload: checks the done-deadline after
     *  `file.end`, otherwise drives the mid-flow retry state machine while the
     *  upload waits on the gateway. */
    private fun tick() {
        val a = active ?: return
        // Once failed, the watchdog does nothing until retryFailed() clears the flag.
        if (a.failed) return                                 // gave up — the Retry action owns recovery
        val now = System.currentTimeMillis()
        val c = act.client
        val connected = c != null && c.connected

        // file.end sent → check the `done`-deadline.
        if (a.awaitingDone) {
            if (connected && now - a.doneSentMs >= DONE_FAIL_MS) {   // connected but never done → fail over
                failStalled(a)
            }
            // After file.end, the retry state machine never runs. Only the done-deadline can fail
            // the upload.
            return
        }

        // Offline ticks do not feed the retry decisions. resumeAfterState() drives recovery on
        // reconnect.
        if (!connected) return                                // no route this tick

        val waitingOnGateway = a.awaitingReady || a.awaitingAck || a.interrupted
        if (!waitingOnGateway) return                             // not blocked on the gateway → nothing to recover

        // connected is passed as true because the offline case returned above.
        when (a.watch.decide(now, true, waitingOnGateway)) {
            ClipUpload.RetryAction.NONE -> { }
            ClipUpload.RetryAction.RESEND_PENDING -> resendPending(a)
            ClipUpload.RetryAction.ROLLBACK_BEGIN -> rollbackBegin(a)
            ClipUpload.RetryAction.GIVE_UP -> failStalled(a)
        }
    }

    /** Resend the pending frame: `file.begin` if the ready reply is missing,
     *  otherwise the last sent chunk again with its previous sequence number.
     *  Runs the send on [upExec]. */
    private fun resendPending(a: Active) {
        if (a.awaitingReady) {                                // file.begin was the lost frame
            resendBegin(a); return
        }
        // This is the index of the last chunk sent since the latest begin. -1 means no chunk went
        // out yet, so the begin is resent instead.
        val idx = a.nextChunk - 1
        if (idx < 0) { resendBegin(a); return }
        upExec.execute {
            try {
                val c = act.client
                if (c == null || !c.connected) throw IOException("нет подключения")
                // The chunk in flight starts at the confirmed offset.
                val from = a.received
                val range = ClipUpload.chunkRange(a.size, from, 0)
                val buf = ByteArray((range.last - range.first + 1L).toInt())
                RandomAccessFile(a.file, "r").use { raf ->
                    raf.seek(range.first)
                    raf.readFully(buf)
                }
                val last = ClipUpload.isLastChunk(a.size, from, 0)
                a.watch.onWireActivity(System.currentTimeMillis())
                a.awaitingAck = true
                // nextSeq - 1 reuses the sequence number of the chunk being repeated.
                c.sendFileChunk(a.id, a.nextSeq - 1, Base64.encodeToString(buf, Base64.NO_WRAP), last)
                act.logStore.add(
                    LogType.SERVER,
                    "Скрепка: повтор куска seq=${a.nextSeq - 1} (попытка ${a.watch.attempt}/3)",
                )
            } catch (e: Exception) {
                interrupt()
            }
        }
        // This runs on the watchdog thread, before the queued resend has happened.
        notifyProgress()
    }

    /** Re-send `file.begin` from the last confirmed byte. Runs on [upExec]. */
    private fun resendBegin(a: Active) {
        upExec.execute {
            try {
                val c = act.client
                if (c == null || !c.connected) throw IOException("нет подключения")
                a.watch.onWireActivity(System.currentTimeMillis())
                c.sendFileBegin(a.id, a.name, a.size, a.mime, a.received)
                act.logStore.add(LogType.SERVER, "Скрепка: повтор file.begin с ${a.received} Б")
            } catch (e: Exception) {
                a.interrupted = true
                notifyProgress()
            }
        }
    }

    /** Retries exhausted: re-`begin` from the last CONFIRMED byte, on [upExec]. */
    private fun rollbackBegin(a: Active) {
        a.watch.onRollback()
        act.logStore.add(
            LogType.SERVER,
            "Скрепка: повторы кончились — перезапускаю с последнего подтверждённого байта ${a.received}",
        )
        // The begin goes out on upExec, after any chunk send in flight. safeSendBegin resets the
        // chunk and seq counters and the awaiting flags there.
        sendBegin(a, a.received)
        notifyProgress()
    }

    /** Give up: mark the upload failed and tell the user to use Retry. */
    private fun failStalled(a: Active) {
        a.failed = true
        act.runOnUiThread {
            act.chatStore.addSystem(
                T.txt(
                    "clip_stalled",
                    "Файл не отправился: сервер долго не подтверждает передачу. Нажмите «Повторить» — отправится с того места, где остановились.",
                )
            )
            act.logStore.add(
                LogType.ERROR,
                "Скрепка: нет подтверждения больше минуты — передача остановлена на ${a.received} Б",
            )
        }
        notifyProgress()
    }

    /** The Retry action: resume from the last confirmed offset. Drops the failed
     *  flag, restarts the retry clock, and re-`begins`. No-op unless failed. */
    fun retryFailed() {
        val a = active ?: return
        if (!a.failed) return
        a.failed = false
        a.watch.start(System.currentTimeMillis())
        act.logStore.add(LogType.SERVER, "Скрепка: повторная попытка с ${a.received} Б")
        sendBegin(a, a.received)
        notifyProgress()
    }

    // ── Error / Done ──────────────────────────────────────────────────────

    /** The gateway rejected the transfer: restart from the last confirmed byte,
     *  unless the upload has already failed or is waiting for `file.done`. */
    fun onProtoError(msg: String) {
        val a = active ?: return
        // Errors after file.end are ignored here. The done-deadline handles that phase.
        if (a.failed || a.awaitingDone) return
        act.logStore.add(LogType.ERROR, "Скрепка: шлюз отклонил передачу ($msg) — перезапуск с последнего подтверждённого байта")
        rollbackBegin(a)
    }

    /** Gateway replied `file.error`: on `sha_mismatch` with the staging file still
     *  present, upload again from zero; otherwise drop the upload. */
    fun onError(id: String, reason: String) {
        val a = active ?: return
        if (a.id != id) return
        val human = ClipUpload.humanError(reason)
        act.runOnUiThread { act.chatStore.addSystem(human) }
        act.runOnUiThread { act.logStore.add(LogType.ERROR, "Скрепка: file.error $reason") }
        // A hash mismatch restarts from byte 0, not from received, and only while the staging file
        // still exists. Otherwise the upload is dropped.
        if (reason == "sha_mismatch" && a.file.isFile) {
            a.failed = false
            a.watch.start(System.currentTimeMillis())
            sendBegin(a, 0L)
        } else {
            // The save is cleared before cleanup so a restart cannot restore a dropped upload.
            persist(null)
            cleanup()
        }
    }

    /** Gateway sent `file.done` — the file is saved. Surface+log, then clear the
     *  upload state. */
    fun onDone(id: String, path: String, size: Long, sha: String, chars: Long) {
        val a = active ?: return
        if (a.id != id) return
        act.runOnUiThread {
            act.chatStore.addSystem(
                T.txt(
                    "clip_saved_fmt",
                    "Файл сохранён: %1\$s, %2\$s",
                    path,
                    ClipState.humanSize(size.takeIf { it > 0L } ?: a.size),
                )
            )
            act.chatStore.addSystem(
                T.txt(
                    "clip_agent_sees",
                    "Агент прочитал файл (%1\$d знаков) — ответит по существу.",
                    chars,
                )
            )
        }
        act.runOnUiThread { act.logStore.add(LogType.SERVER, "Скрепка: файл принят шлюзом: $path ($chars знаков)") }
        persist(null)
        cleanup()
        notifyProgress()
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────

    /** Connection fell mid-upload → pause until a resend or resume. */
    fun interrupt() {
        val a = active ?: return
        // interrupted keeps waitingOnGateway true in tick(), so the watchdog keeps deciding on resend
        // or rollback.
        a.awaitingAck = false           // no ack expected until we resend
        a.interrupted = true
        notifyProgress()
    }

    /** Re-send `file.begin` from the last CONFIRMED byte if the upload is
     *  interrupted or waiting on the gateway; the gateway's `file.ready` tells
     *  where to continue. */
    fun resumeAfterState() {
        val a = active ?: return
        if (a.failed) return                              // the Retry action handles recovery
        // An upload waiting for file.done is re-begun too, from its received offset.
        if (!a.interrupted && !a.awaitingReady && !a.awaitingDone) return
        // Restarts the retry clock so the new attempt gets the full retry budget.
        a.watch.start(System.currentTimeMillis())
        sendBegin(a, ClipUpload.resumeOffset(a.size, a.received))
        act.logStore.add(LogType.SERVER, "Скрепка: продолжаю передачу с ${a.received} Б")
    }

    /** User cancelled: drop the upload. */
    fun cancel() {
        val a = active ?: return
        act.runOnUiThread { act.logStore.add(LogType.SERVER, "Скрепка: передача отменена") }
        act.runOnUiThread {
            act.chatStore.addSystem(
                T.txt("clip_cancelled", "Передача файла «%1\$s» отменена.", a.name)
            )
        }
        persist(null)
        cleanup()
    }

    private fun cleanup() {
        // Clearing busy lets start() accept a new upload.
        busy.set(false)
        active = null
        notifyProgress()
    }

    private fun notifyProgress() {
        progressListener?.invoke()
    }

    private fun sha256Hex(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { ins ->
            val buf = ByteArray(65536)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Two lowercase hex digits per byte, 64 characters for SHA-256.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
