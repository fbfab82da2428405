package su.seltenix.control

/** Спецификация фото агента. Лимиты по БАЙТАМ JPEG и по длинной стороне пикселей. */
object PhotoSpec {
    const val MAX_FILE_BYTES = 3L * 1024 * 1024          // ≤3 МБ на фото (JPEG)
    const val MAX_SIDE = 1600                            // макс. длинная сторона, px
    const val MIN_SIDE = 200                             // нижняя граница сайзера
    const val FIRST_QUALITY = 80                         // стартовое качество JPEG
    val QUALITY_LADDER = intArrayOf(80, 60, 45, 30)      // ступени качества JPEG
    /**
     * Base64 expands data by 4/3, so 3 MiB of JPEG is exactly 4 MiB encoded. A file at
     * MAX_FILE_BYTES therefore still passes this limit.
     */
    const val MAX_B64 = 4L * 1024 * 1024                 // лимит после base64
}
