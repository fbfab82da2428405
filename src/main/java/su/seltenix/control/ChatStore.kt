package su.seltenix.control

class ChatStore {

    companion object {
        private const val MAX = 300

        // Cap on queued never-sent chat messages.
        const val OUTBOX_MAX = 20

        /**
         * A getter, so T.txt is consulted on every read instead of being cached once.
         */
        val HUMAN_FALLBACK: String get() = T.txt("chat_human_fallback",
            "Что-то пошло не так на стороне сервера. " +
            "Попробуйте ещё раз или напишите по-другому.")

        val HUMAN_BUSY: String get() = T.txt("chat_human_busy",
            "Агент ещё отвечает на предыдущее сообщение — дождитесь ответа и напишите снова.")

        val HUMAN_NO_LINK: String get() = T.txt("chat_human_no_link",
            "Сообщение пока не ушло: связи с сервером нет. " +
            "Я сам пробую переподключиться — попробуй отправить ещё раз через минуту.")

        val HUMAN_TOO_LONG: String get() = T.txt("chat_human_too_long",
            "Сообщение слишком длинное (больше 8 КиБ) — разбейте его на части.")

        val HUMAN_SEND_FAIL: String get() = T.txt("chat_human_send_fail",
            "Не удалось отправить сообщение: ")

        val LINK_RESTORED: String get() = T.txt("chat_link_restored",
            "Связь восстановлена.")

        /** Appended to an outbox bubble's text while the message is queued. */
        val OUTBOX_SUFFIX: String get() = T.txt("chat_outbox_suffix",
            "\n⏳ Отправлю, как появится связь")

        /** Human line for a queued message that is dropped because the
         *  outbox is full. [%1\$d] placeholder = OUTBOX_MAX. */
        val OUTBOX_FULL: String get() = T.txt("chat_outbox_full",
            "Очередь переполнена (%1\$d сообщений) — подожди, пока появится связь, и отправь ещё раз.",
            OUTBOX_MAX)

        /**
         * The reason is lower-cased and the first matching branch wins. For example, "connection
         * refused after timeout" maps to the refused text because that check comes before timeout.
         */
        fun humanLinkError(reason: String): String {
            val e = reason.lowercase()
            return when {
                "unknownhost" in e || "unable to resolve" in e ||
                    "не находится" in e ->
                    T.txt("link_err_unknown_host",
                        "Нет сети: адрес шлюза не находится.")
                "enetunreach" in e || "network is unreachable" in e ->
                    T.txt("link_err_no_network", "Нет сети.")
                "econnrefused" in e || "connection refused" in e ->
                    T.txt("link_err_refused",
                        "Сервер не отвечает (отказ соединения).")
                "timeout" in e || "таймаут" in e ->
                    T.txt("link_err_timeout",
                        "Сервер не отвечает (ждёт слишком долго).")
                "abort" in e || "разорвала" in e ->
                    T.txt("link_err_abort",
                        "Обрыв связи (сеть переключилась или пропала).")
                else ->
                    T.txt("link_err_generic", "Сервер не отвечает.")
            }
        }
    }

    data class ChatMessage(
        val key: Long,
        val from: String,
        @Volatile var text: String = "",
        @Volatile var pending: Boolean = false,
        @Volatile var isError: Boolean = false,
        // Transient status line — replaced/removed in place, never accumulated.
        @Volatile var isLinkStatus: Boolean = false,
        /** Photo attached to an outgoing user bubble. Null for text-only messages. */
        @Volatile var photo: PhotoThumb? = null,
        /** State of the attached photo on this bubble:
         *   "" — no photo
         *   "sending" — not yet sent
         *   "sent"    — sent */
        @Volatile var photoState: String = "",
        /** Unix ms when this bubble was added. Stamped automatically in `addLocked`. */
        @Volatile var timeMs: Long = 0L,
    )

    /** Compact in-RAM JPEG kept on a user ChatMessage. */
    class PhotoThumb(val jpeg: ByteArray, val w: Int, val h: Int)

    /**
     * Outbox entry. Captures everything needed to re-send a user message once
     * the link returns: the msg_id, the original text (the "⏳ Отправлю…"
     * suffix on the UI bubble is purely local), and which UI bubble to clear
     * that suffix from on flush. Optional [photo] carries any attached image.
     */
    data class OutboxEntry(
        val key: Long,
        val msgId: String,
        val text: String,
        val photo: PreparedPhoto? = null,
    )

    /**
     * Guards messages, both maps, the outbox and nextKey. onChanged is invoked while this lock is
     * held, so the callback blocks other threads that are using the store.
     */
    private val lock = Any()
    private val messages = ArrayList<ChatMessage>(64)
    private val pendingByReplyId = HashMap<String, ChatMessage>()

    /**
     * msg_id → (key, text, photo) for live (sent, awaiting response) messages,
     * kept so they can be put back into the outbox for resend.
     */
    private val pendingPayloads = HashMap<String, OutboxEntry>()
    private val outbox = ArrayList<OutboxEntry>(4)
    private var nextKey = 1L

    @Volatile var waitingReplyId: String? = null
        private set
    /**
     * Set to true only by a non-error finishReply or by restore. clear() does not reset it.
     */
    @Volatile var gotAgentReply: Boolean = false   // first-reply fuse
        private set
    @Volatile var onChanged: (() -> Unit)? = null

    private fun notifyChanged() { onChanged?.invoke() }

    /**
     * Copies the list, but the ChatMessage objects are shared and can still change through their
     * volatile fields.
     */
    fun all(): List<ChatMessage> = synchronized(lock) { messages.toList() }

    fun addUser(text: String, photo: PreparedPhoto? = null): ChatMessage = synchronized(lock) {
        val m = ChatMessage(nextKey++, "user", text,
            photo = photo?.let { PhotoThumb(it.jpeg, it.w, it.h) },
            photoState = if (photo != null) "sending" else "")
        addLocked(m)
        m
    }

    fun outboxSize(): Int = synchronized(lock) { outbox.size }

    /**
     * Queue a never-sent user message and append a bubble marked as pending.
     * Returns the bubble; returns null if the queue is full (oldest wins).
     */
    fun enqueueOutbox(msgId: String, text: String,
                      photo: PreparedPhoto? = null): ChatMessage? = synchronized(lock) {
        // When the queue is full, the new message is rejected and no bubble is added. Queued
        // entries are never evicted here.
        if (outbox.size >= OUTBOX_MAX) return@synchronized null
        // Only the bubble carries the suffix. The entry keeps the raw text, so a resend never
        // includes it.
        val m = ChatMessage(nextKey++, "user", text + OUTBOX_SUFFIX,
            photo = photo?.let { PhotoThumb(it.jpeg, it.w, it.h) },
            photoState = if (photo != null) "sending" else "")
        outbox.add(OutboxEntry(m.key, msgId, text, photo))
        addLocked(m); m
    }

    /** Returns the queued entries and clears the in-RAM list. */
    fun drainOutbox(): List<OutboxEntry> = synchronized(lock) {
        // The caller now owns the snapshot and must hand any unsent entries back through
        // requeueOutboxFront, or they are lost.
        val snap = outbox.toList(); outbox.clear(); snap
    }

    /** On failed flush: put remaining entries back at the head, preserving order. */
    fun requeueOutboxFront(entries: List<OutboxEntry>) {
        synchronized(lock) {
            if (entries.isNotEmpty()) {
                outbox.addAll(0, entries)
                // Trimming from the tail drops the newest entries. For example, 20 requeued
                // entries plus 3 queued during the flush make 23, and the last 3 are discarded.
                while (outbox.size > OUTBOX_MAX) outbox.removeAt(outbox.size - 1)
            }
        }
    }

    /**
     * When a queued outbox entry is being sent, clear the outbox suffix from
     * its UI bubble.
     */
    fun markOutboxSending(key: Long) = synchronized(lock) {
        val m = messages.find { it.key == key } ?: return@synchronized
        if (m.text.endsWith(OUTBOX_SUFFIX)) m.text = m.text.removeSuffix(OUTBOX_SUFFIX)
        // A photo already marked "sent" is never downgraded back to "sending".
        if (m.photo != null && m.photoState != "sent") m.photoState = "sending"
        notifyChanged()
    }

    fun markOutboxSent(key: Long) = synchronized(lock) {
        val m = messages.find { it.key == key } ?: return@synchronized
        if (m.text.endsWith(OUTBOX_SUFFIX)) m.text = m.text.removeSuffix(OUTBOX_SUFFIX)
        if (m.photo != null) m.photoState = "sent"
        notifyChanged()
    }

    fun startReply(replyId: String) {
        synchronized(lock) {
            val m = ChatMessage(nextKey++, "agent", pending = true)
            pendingByReplyId[replyId] = m
            // Overwrites any earlier waiting id, so only the latest turn is tracked here.
            waitingReplyId = replyId
            addLocked(m)
        }
    }

    /**
     * Register the live-outgoing payload so [holdPendingForResend] can put it
     * back into the outbox.
     *
     * @param msgId     The msg_id of the outgoing message.
     * @param text      The text to resend if needed.
     * @param bubbleKey The key of the chat bubble that gets the outbox suffix
     *                  when the payload is queued again.
     */
    fun trackPending(msgId: String, text: String,
                     photo: PreparedPhoto? = null, bubbleKey: Long = -1L) {
        synchronized(lock) {
            // Worth tracking only if there is something to resend: non-empty
            // text OR an attached photo.
            if (text.isNotEmpty() || photo != null) {
                // Stored under msgId, but finishReply, failReply and holdPendingForResend look it
                // up by replyId, so an entry is only matched when the reply id equals this msg id.
                // The default bubbleKey of -1 matches no bubble, because keys start at 1, so no
                // suffix is ever added for it.
                pendingPayloads[msgId] = OutboxEntry(bubbleKey, msgId, text, photo)
            }
        }
    }

    fun addGreet(text: String) {
        synchronized(lock) {
            // Greets only an otherwise empty feed. Any user, agent or system bubble blocks it.
            if (text.isBlank()) return
            // Greet only while the feed holds nothing but slogan/info bubbles.
            if (messages.any { it.from != "slogan" && it.from != "info" }) return
            val last = messages.lastOrNull()
            if (last != null && last.from == "agent" && last.text == text) return
            addLocked(ChatMessage(nextKey++, "agent", text))
        }
    }

    /** One-time slogan bubble in the chat feed. */
    fun addSlogan(text: String) {
        synchronized(lock) {
            if (messages.any { it.from == "slogan" }) return
            addLocked(ChatMessage(nextKey++, "slogan", text))
        }
    }

    /** Adds a system notice bubble. */
    fun addSystem(text: String) {
        synchronized(lock) {
            addLocked(ChatMessage(nextKey++, "system", text))
        }
    }

    /** Single-instance info bubble. The same text again removes it; other
     *  text replaces the existing info message.
     *  Returns true if the message is now SHOWN, false if it was just
     *  removed (so the caller can flip its own toggle without re-checking
     *  the store). */
    fun toggleInfo(text: String): Boolean = synchronized(lock) {
        val idx = messages.indexOfFirst { it.from == "info" }
        if (idx >= 0 && messages[idx].text == text) {
            // removeAt does not notify, so the change is signalled here by hand.
            messages.removeAt(idx); notifyChanged(); false
        } else {
            if (idx >= 0) messages.removeAt(idx)
            addLocked(ChatMessage(nextKey++, "info", text)); true
        }
    }

    /** Single status line; REPLACED in place (else removed), never piled up. */
    fun hasLinkStatus(): Boolean = synchronized(lock) { messages.any { it.isLinkStatus } }
    fun setLinkStatus(text: String?) {
        synchronized(lock) {
            val idx = messages.indexOfFirst { it.isLinkStatus }
            if (text == null) { if (idx >= 0) { messages.removeAt(idx); notifyChanged() }; return }
            // Updated in place, so the status line keeps its position, key and original timestamp.
            if (idx >= 0) { messages[idx].text = text; notifyChanged() }
            else addLocked(ChatMessage(nextKey++, "system", text, isLinkStatus = true))
        }
    }

    fun appendDelta(replyId: String, chunk: String) {
        synchronized(lock) {
            if (chunk.isNotEmpty()) {
                // An unknown replyId is ignored, though listeners are still notified.
                pendingByReplyId[replyId]?.let { it.text += chunk }
                notifyChanged()
            }
        }
    }

    fun finishReply(replyId: String, finalText: String, isError: Boolean) {
        synchronized(lock) {
            val m = pendingByReplyId.remove(replyId) ?: return
            pendingPayloads.remove(replyId)
            m.pending = false
            m.isError = isError
            // NUL characters become spaces. A blank final text keeps whatever was streamed in
            // through appendDelta, and the fallback appears only if both are blank.
            val clean = finalText.replace('\u0000', ' ')
            if (clean.isNotBlank()) m.text = clean
            else if (m.text.isBlank()) m.text = HUMAN_FALLBACK
            // Cleared regardless of which reply finished. startReply only remembers the most
            // recent replyId.
            waitingReplyId = null
            // A real agent answer (not an error) trips the first-reply fuse.
            if (!isError) gotAgentReply = true
            notifyChanged()
        }
    }

    /**
     * The turn failed: its pending bubble becomes an error showing
     * [humanText], or a system bubble is added if there is no pending bubble.
     */
    fun failReply(replyId: String, humanText: String) {
        synchronized(lock) {
            val m = pendingByReplyId.remove(replyId)
            pendingPayloads.remove(replyId)
            if (m != null) {
                m.pending = false
                m.isError = true
                m.text = humanText  // replaced, never appended
                notifyChanged()
            } else {
                // With no pending bubble for this reply, the failure is shown as a new system
                // bubble instead.
                addSystemLocked(humanText)
            }
            waitingReplyId = null
        }
    }

    /**
     * Stops waiting on in-flight turns: each pending bubble shows [humanText]
     * (no error), and each tracked payload is put back at the head of the
     * outbox, its user bubble getting the outbox suffix.
     *
     * @param replyId A single turn; null handles ALL known pendingByReplyId
     * bubbles.
     * @return Count of payloads put back into the outbox for resend.
     */
    fun holdPendingForResend(replyId: String?, humanText: String): Int {
        synchronized(lock) {
            val ids = if (replyId != null) listOf(replyId) else pendingByReplyId.keys.toList()
            var n = 0
            val re = mutableListOf<OutboxEntry>()
            for (id in ids) {
                val m = pendingByReplyId.remove(id) ?: continue
                m.pending = false; m.isError = false
                m.text = humanText
                // Counts only turns that had a tracked payload. A pending bubble without one still
                // gets humanText but is not queued.
                pendingPayloads.remove(id)?.let { re.add(it); n++ }
            }
            // Insert at the head in reverse so the entries keep their original order.
            if (re.isNotEmpty()) {
                // Inserting at index 0 in reverse keeps the original order. With re = [A, B], B
                // goes in first and then A, giving [A, B, older queued...].
                for (e in re.reversed()) { outbox.add(0, e)
                    val m = messages.find { it.key == e.key }
                    // The suffix is added at most once, and only to a non-blank bubble. A
                    // photo-only bubble with empty text never shows it.
                    if (m != null && !m.text.endsWith(OUTBOX_SUFFIX) && m.text.isNotBlank()) m.text += OUTBOX_SUFFIX
                }
                // Same cap as requeueOutboxFront. Entries that were already queued lose out to the
                // held-back payloads, because those now sit at the head.
                while (outbox.size > OUTBOX_MAX) outbox.removeAt(outbox.size - 1)
            }
            // A null replyId also discards payloads whose msgId matched no pending reply, so they
            // never reach the outbox.
            if (replyId == null) { pendingByReplyId.clear(); pendingPayloads.clear() }
            waitingReplyId = null
            notifyChanged()
            return n
        }
    }

    fun failAllPending(humanText: String) {
        synchronized(lock) {
            val ids = pendingByReplyId.keys.toList()
            for (id in ids) {
                pendingByReplyId.remove(id)?.apply { pending = false; isError = true; text = humanText }
            }
            // Nothing stays tracked for resend.
            pendingByReplyId.clear(); pendingPayloads.clear()
            waitingReplyId = null; notifyChanged()
        }
    }

    fun clear() {
        synchronized(lock) {
            messages.clear(); pendingByReplyId.clear(); pendingPayloads.clear()
            outbox.clear(); waitingReplyId = null
            notifyChanged()
        }
    }

    // ---------- On-disk persistence ----------
    // Writes a small JSON file of the linear feed (user/agent/system bubbles
    // only — slogan/info/link-status, pending and still-queued outbox bubbles are left out).

    private var persistFile: java.io.File? = null
    private var lastPersistMs = 0L
    /** True while restore() rehydrates in-RAM state; persist() is a no-op
     *  meanwhile. */
    private var restoring = false

    fun attachPersist(file: java.io.File?) { persistFile = file }

    fun persist(force: Boolean = false) {
        synchronized(lock) {
            val f = persistFile ?: return
            if (restoring) return
            val now = System.currentTimeMillis()
            // Throttled to one write per 800 ms unless forced. Calls at 0, 500 and 900 ms write at
            // 0 and 900. The skipped call at 500 is not retried, so the final state needs a forced
            // call.
            if (!force && now - lastPersistMs < 800) return
            lastPersistMs = now
            try {
                val arr = org.json.JSONArray()
                for (m in messages) {
                    if (m.from == "slogan" || m.from == "info" || m.isLinkStatus ||
                        m.pending || outbox.any { it.key == m.key }) continue
                    arr.put(org.json.JSONObject().apply {
                        put("from", m.from); put("text", m.text)
                        // Keys, photos and photoState are not saved. Restored bubbles are
                        // text-only and get new keys.
                        put("err", m.isError); put("t", m.timeMs)
                    })
                }
                f.writeText(arr.toString())
            } catch (_: Exception) { /* best-effort; never crash the chat path */ }
        }
    }

    fun restore() {
        synchronized(lock) {
            val f = persistFile ?: return
            // Restores only into an empty feed, so a second call cannot duplicate bubbles.
            if (messages.isNotEmpty()) return
            if (!f.exists()) return
            try {
                val arr = org.json.JSONArray(f.readText())
                restoring = true
                // Same criterion `finishReply` uses to set the live
                // `gotAgentReply` fuse.
                var anyAgent = false
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val from = o.optString("from"); val text = o.optString("text")
                    // Reject any role other than the persisted ones.
                    if (from !in setOf("user", "agent", "system")) continue
                    if (text.isBlank()) continue
                    // Added directly rather than through addLocked, so the saved timeMs is kept
                    // and onChanged does not fire during restore.
                    val m = ChatMessage(nextKey++, from, text,
                        isError = o.optBoolean("err", false),
                        timeMs = o.optLong("t", 0L))
                    if (from == "agent" && !m.isError) anyAgent = true
                    messages.add(m)
                }
                // Keeps the newest MAX (300) entries and drops the oldest from the front.
                while (messages.size > MAX) messages.removeAt(0)
                // Rebuilds the first-reply fuse from the restored history. An error-only agent
                // history leaves it false.
                gotAgentReply = anyAgent
            } catch (_: Exception) { }
            finally { restoring = false }
        }
    }

    // caller holds lock
    private fun addLocked(m: ChatMessage) {
        m.timeMs = System.currentTimeMillis()
        messages.add(m)
        // The oldest bubbles are dropped once 300 is exceeded. An outbox or pending key pointing
        // at a dropped bubble later finds nothing, and markOutboxSending/markOutboxSent simply
        // return.
        while (messages.size > MAX) messages.removeAt(0)
        notifyChanged()
    }

    private fun addSystemLocked(text: String) {
        addLocked(ChatMessage(nextKey++, "system", text))
    }
}
