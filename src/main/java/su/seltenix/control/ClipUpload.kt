package su.seltenix.control

/**
 * Pure helpers for the file-clip upload flow: extension and size limits,
 * chunk arithmetic, resume offsets, error lines and the retry decision.
 */
object ClipUpload {

    /** Per-chunk size of the upload. */
    const val CHUNK_BYTES = 256L * 1024

    /** Size cap: files above are rejected. */
    const val MAX_FILE_BYTES = 25L * 1024 * 1024

    /** Extensions accepted for upload. */
    val ALLOWED_EXT: Set<String> = setOf(
        "docx", "xlsx", "pptx", "pdf", "txt", "csv", "md",
        "jpg", "jpeg", "png",
    )

    /** True iff the file name carries an extension on the allowlist.
     *  No extension ⇒ rejected. */
    fun allowedExtension(name: String): Boolean {
        // Only the text after the last dot counts, so "report.tar.pdf" passes. A name without a
        // dot yields an empty extension, which is never in the set. Case is ignored, so "PNG"
        // passes.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in ALLOWED_EXT
    }

    /**
     * Pre-flight reason code before any byte is sent (null = sendable).
     */
    fun preCheck(name: String, sizeBytes: Long): String? = when {
        // An empty or negative size is reported as "bad_mime", not as its own code. This check
        // runs before the size cap.
        !allowedExtension(name) || sizeBytes <= 0 -> "bad_mime"
        sizeBytes > MAX_FILE_BYTES -> "too_large"
        else -> null
    }

    /**
     * Chunk count for a transfer from [fromOffset] to end of file (resume).
     * Interior chunks are exactly [chunkBytes]; the last chunk is the
     * shorter tail.
     */
    fun chunkCount(
        sizeBytes: Long,
        fromOffset: Long,
        chunkBytes: Long = CHUNK_BYTES,
    ): Int {
        // An offset at or past the end, or a negative one, means nothing is left to send.
        if (sizeBytes <= 0L || fromOffset < 0L || fromOffset >= sizeBytes) return 0
        val remaining = sizeBytes - fromOffset
        // Ceiling division. For example, 614400 bytes from offset 0 in 262144-byte chunks gives
        // (614400 + 262143) / 262144 = 3 chunks: 256 KiB, 256 KiB and an 88 KiB tail.
        return ((remaining + chunkBytes - 1) / chunkBytes).toInt()
    }

    /** Byte range [start, endInclusive] of chunk [index] (fromOffset-based). */
    fun chunkRange(
        sizeBytes: Long,
        fromOffset: Long,
        index: Int,
        chunkBytes: Long = CHUNK_BYTES,
    ): LongRange {
        val start = fromOffset + index.toLong() * chunkBytes
        // The end is clamped to the last byte of the file. With the example above, index 2 gives
        // 524288..614399. An index past the end gives an empty range.
        val end = minOf(sizeBytes, start + chunkBytes) - 1
        return start..end
    }

    /** True iff chunk [index] closes the file. */
    fun isLastChunk(
        sizeBytes: Long,
        fromOffset: Long,
        index: Int,
        chunkBytes: Long = CHUNK_BYTES,
    ): Boolean = index == chunkCount(sizeBytes, fromOffset, chunkBytes) - 1

    /** Clamps the reported received byte count into [0, sizeBytes]. */
    fun resumeOffset(sizeBytes: Long, receivedBytes: Long): Long =
        receivedBytes.coerceIn(0, sizeBytes)

    /** Map an error reason code to a human line (never raw). */
    fun humanError(reason: String): String = when (reason) {
        "too_large" -> T.txt(
            "clip_err_too_large",
            "Файл слишком большой — сервер принимает до 25 МБ.",
        )
        "busy" -> T.txt(
            "clip_err_busy",
            "Сервер занят — пришлите файл через несколько минут, я не потеряю его.",
        )
        "no_space" -> T.txt(
            "clip_err_no_space",
            "На сервере закончилось место — освободите его, и пришлите файл ещё раз.",
        )
        "sha_mismatch" -> T.txt(
            "clip_err_sha_mismatch",
            "Файл дошёл с повреждением — передам его заново целиком.",
        )
        "bad_mime" -> T.txt(
            "clip_err_bad_mime",
            "Такой тип файла я не приму: документ, таблица, презентация, PDF, текст или картинка.",
        )
        else -> T.txt(
            "clip_err_generic",
            "Файл не приняли на сервере — попробуйте ещё раз.",
        )
    }

    enum class RetryAction { NONE, RESEND_PENDING, ROLLBACK_BEGIN, GIVE_UP }

    /**
     * Pure retry decision for one in-flight upload:
     *  - no answer for [ackTimeoutMs] → RESEND_PENDING;
     *  - after [maxRetries] re-sends → ROLLBACK_BEGIN;
     *  - no progress for [stallFailMs] → GIVE_UP, which stays until
     *    [onProgress] or [start] re-arms the watch.
     */
    class RetryWatch(
        val ackTimeoutMs: Long = ClipUploader.ACK_TIMEOUT_MS,
        val maxRetries: Int = 3,
        val stallFailMs: Long = ClipUploader.STALL_FAIL_MS,
    ) {
        /**
         * Each field is read fresh across threads. The updates in start, onProgress and decide are
         * separate writes.
         */
        @Volatile
        var attempt = 0
            private set
        @Volatile
        private var waitingSince = 0L
        @Volatile
        private var lastProgressAt = 0L
        @Volatile
        private var gaveUp = false

        fun start(nowMs: Long) {
            attempt = 0
            gaveUp = false
            waitingSince = nowMs
            lastProgressAt = nowMs
        }

        /** The wire moved: restart the answer timeout. */
        fun onWireActivity(nowMs: Long) {
            waitingSince = nowMs
        }

        /** Real upload progress: reset the whole budget. */
        fun onProgress(nowMs: Long) {
            gaveUp = false
            attempt = 0
            waitingSince = nowMs
            lastProgressAt = nowMs
        }

        fun decide(nowMs: Long, connected: Boolean, waiting: Boolean): RetryAction {
            // While disconnected or idle nothing fires, but the clocks are not reset. A stall can
            // therefore trigger on the first call after reconnect.
            if (!connected || !waiting) return RetryAction.NONE
            // Terminal is sticky: once given up, later calls keep
            // returning GIVE_UP until progress re-arms the watch.
            if (gaveUp) return RetryAction.GIVE_UP
            // The stall check runs before the answer timeout, so a stalled transfer gives up even
            // with re-sends left.
            if (nowMs - lastProgressAt >= stallFailMs) {
                gaveUp = true
                return RetryAction.GIVE_UP
            }
            // This call never refreshes waitingSince. Only onWireActivity, onProgress or start
            // restart the answer timeout.
            if (nowMs - waitingSince < ackTimeoutMs) return RetryAction.NONE
            // With maxRetries = 3, the first three timeouts re-send. After that, every timeout
            // returns ROLLBACK_BEGIN until onRollback or onProgress.
            return if (attempt < maxRetries) {
                attempt += 1
                RetryAction.RESEND_PENDING
            } else {
                RetryAction.ROLLBACK_BEGIN
            }
        }

        /** A rollback was sent: the re-send budget starts again. */
        fun onRollback() {
            // The timeout and stall clocks keep running, so a rollback does not delay GIVE_UP.
            attempt = 0
        }

    }
}
