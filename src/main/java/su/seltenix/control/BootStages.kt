package su.seltenix.control

/**
 * Кумулятивные уровни прогресс-бара привета (%) и их привязка к фразам и строкам проверки.
 * Первые 5 уровней — фразы, остальные 7 — строки проверки. Последовательность строго возрастает.
 */
object BootStages {

    /**
     * Twelve strictly increasing values. Indices 0–4 are phrases and 5–11 are lines. The first
     * must equal STAGE_START, and 12 − 5 must equal LINE_COUNT.
     */
    val ALL_STAGES = intArrayOf(10, 18, 26, 35, 43, 51, 59, 67, 75, 84, 92, 100)
    val PHRASE_STAGES = ALL_STAGES.copyOfRange(0, 5)
    val LINE_STAGES = ALL_STAGES.copyOfRange(5, 12)

    /** Начальный уровень. */
    const val STAGE_START = 10

    /** Число строк проверки. */
    const val LINE_COUNT = 7

    /** Процент для фразы [i] (кумулятивный, клэмп). */
    fun percentForPhrase(i: Int): Int = ALL_STAGES[i.coerceIn(0, PHRASE_STAGES.lastIndex)]

    /** Процент для строки проверки [i] (клэмп). */
    fun percentForLine(i: Int): Int =
        ALL_STAGES[(PHRASE_STAGES.size + i).coerceIn(PHRASE_STAGES.size, ALL_STAGES.lastIndex)]
}
