package su.seltenix.control

import kotlin.math.min

/**
 * Чистая логика отправки файлов — без android-классов: доступность кнопок,
 * подсказка при неактивной кнопке, человекочитаемые тип и размер файла и
 * модель поблочной передачи с возобновлением.
 */
object ClipState {
    val DISABLED_HINT: String
        get() = T.txt(
            "clip_disabled_hint",
            "Сначала подключим сервер и агента — тогда смогу принимать файлы",
        )

    fun enabled(hasServer: Boolean, agentWorking: Boolean) = hasServer && agentWorking

    /** Тап по неактивной кнопке даёт короткую подсказку, не действие. */
    fun tapMessage(enabled: Boolean): String? = if (enabled) null else DISABLED_HINT

    /** Человекочитаемый тип файла по MIME. */
    fun humanType(mime: String): String = when {
        // Checked first, so "application/pdf" never reaches the generic branches.
        mime.contains("pdf") -> "PDF"
        mime.contains("spreadsheet") || mime.contains("excel") || mime.contains("csv") ->
            T.txt("clip_type_sheet", "таблица")
        mime.contains("presentation") || mime.contains("powerpoint") ->
            T.txt("clip_type_slides", "презентация")
        // Order matters: "opendocument.spreadsheet" and "opendocument.presentation" contain
        // "document", and "text/csv" contains "text", so the sheet and slides checks must run
        // first.
        mime.contains("word") || mime.contains("document") || mime.contains("text") ||
            mime.contains("rtf") || mime.contains("opendocument.text") ->
            T.txt("clip_type_doc", "документ")
        mime.startsWith("image/") -> T.txt("clip_type_image", "картинка")
        else -> T.txt("clip_type_file", "файл")
    }

    /** Размер в Б/КБ/МБ/ГБ с одним знаком после запятой (целое — без дробной
     *  части). Для неизвестного (отрицательного) размера — не «0 Б», а тире. */
    fun humanSize(bytes: Long): String {
        if (bytes < 0) return "—"
        // Below 1024 the exact byte count is shown, e.g. 1000 gives "1000 Б".
        if (bytes < 1024) return T.txt("clip_size_b", "%1\$d Б", bytes)
        val kb = bytes / 1024.0
        // 1536 gives "1.5 КБ" and 2048 gives "2 КБ". Units are powers of 1024.
        if (kb < 1024) return T.txt("clip_size_kb", "%1\$s КБ", kb.round1())
        val mb = kb / 1024.0
        if (mb < 1024) return T.txt("clip_size_mb", "%1\$s МБ", mb.round1())
        // GB is the largest unit, so 5 TiB shows as "5120 ГБ".
        return T.txt("clip_size_gb", "%1\$s ГБ", (mb / 1024.0).round1())
    }

    private fun Double.round1(): String {
        // Rounds to one decimal. A whole result drops ".0" (2.0 gives "2"). Double.toString always
        // uses '.', whatever the locale.
        val r = Math.rint(this * 10) / 10
        return if (r == Math.rint(r)) r.toLong().toString() else r.toString()
    }

    /**
     * Модель поблочной передачи файла с возобновлением:
     *
     * - [nextOffset] — байт, с которого слать следующий блок;
     * - [onChunkAck] — подтверждение очередного блока: сдвинуть прогресс
     *   (не дальше размера файла);
     * - при разрыве связи — [onInterrupt] (прогресс СОХРАНЯЕТСЯ, это не
     *   отмена), затем [resumeOffset] даёт, с какого места слать дальше;
     * - [isDone] — всё отправлено;
     * - [progressPct] — прогресс в процентах.
     */
    class Transfer(
        val name: String,
        val sizeBytes: Long,
        val chunkBytes: Long = DEFAULT_CHUNK_BYTES,
    ) {
        companion object {
            /**
             * 262144 bytes.
             */
            const val DEFAULT_CHUNK_BYTES: Long = 256 * 1024
        }

        var sentBytes: Long = 0
            private set
        /**
         * Only onInterrupt sets this. sentBytes is left as it was.
         */
        var interrupted: Boolean = false
            private set

        /** Смещение следующего блока. Возобновление — то же самое поле
         *  (resumeOffset==sentBytes на момент разрыва). */
        fun nextOffset(): Long = sentBytes

        /** Подтверждено [bytes] байт: сдвинуть прогресс. */
        fun onChunkAck(bytes: Long) {
            // Zero or negative acks are ignored, so progress never moves back.
            if (bytes <= 0) return
            // Clamped so repeated or oversized acks cannot pass the file size, e.g. 900 + 256 on a
            // 1000-byte file gives 1000.
            sentBytes = min(sizeBytes, sentBytes + bytes)
        }

        /** Разрыв связи во время передачи. Прогресс сохраняем — это не
         *  отмена, а пауза. */
        fun onInterrupt() { interrupted = true }

        /** Смещение, с которого продолжить после разрыва. */
        fun resumeOffset(): Long = sentBytes

        /**
         * A zero-size file counts as done at once, while progressPct then reports 0.
         */
        fun isDone(): Boolean = sentBytes >= sizeBytes

        /** 0..100. */
        fun progressPct(): Int = if (sizeBytes > 0) ((sentBytes * 100) / sizeBytes).toInt().coerceIn(0, 100) else 0
    }
}
