package su.seltenix.control

/**
 * Правила разблокировки чата музыкой, подпиской или grace-окном.
 * [decide]/[graceActive] — детерминированные предикаты (без Context/аудио-сервисов — юнит-тестируемо).
 */
object AutoMusic {

    /** Длительность grace-окна: 10 минут. */
    const val GRACE_MS: Long = 10L * 60 * 1000

    /** Результат [decide]: играть или причина пропуска. */
    enum class Decision { PLAY, SKIP_SETTING_OFF, SKIP_MUTED, SKIP_OTHER }

    /** Чат разблокирован любым из трёх источников: музыка, подписка или grace-окно. */
    fun unlimited(musicPlaying: Boolean, subExtended: Boolean, graceStartMs: Long, nowMs: Long): Boolean =
        resolve(musicPlaying, subExtended, graceStartMs, nowMs) != Source.NONE

    /** Источник разблокировки. */
    enum class Source { NONE, MUSIC, GRACE, SUBSCRIPTION }

    /**
     * Order sets precedence. A disabled setting wins over mute and an active player, so setting
     * off while muted gives SKIP_SETTING_OFF, and grantsGrace then returns false.
     */
    fun decide(settingOn: Boolean, systemMuted: Boolean, otherPlayerActive: Boolean): Decision =
        when {
            !settingOn -> Decision.SKIP_SETTING_OFF
            systemMuted -> Decision.SKIP_MUTED
            otherPlayerActive -> Decision.SKIP_OTHER
            else -> Decision.PLAY
        }

    /** Отказ по тишине/играющему плееру выдаёт grace-окно; выключенный тумблер — нет. */
    fun grantsGrace(d: Decision): Boolean =
        d == Decision.SKIP_MUTED || d == Decision.SKIP_OTHER

    /** Активен ли grace сейчас (0-старт = неактивен; вне окна — нет). */
    fun graceActive(graceStartMs: Long, nowMs: Long): Boolean =
        graceStartMs > 0L && nowMs >= graceStartMs && nowMs - graceStartMs < GRACE_MS

    /** Какой источник разблокирует чат сейчас (приоритет: музыка > подписка > grace). */
    fun resolve(musicPlaying: Boolean, subExtended: Boolean, graceStartMs: Long, nowMs: Long): Source = when {
        // Music is checked first, so MUSIC is reported even when a subscription or grace also
        // applies. unlimited only tests for anything other than NONE.
        musicPlaying -> Source.MUSIC
        subExtended -> Source.SUBSCRIPTION
        // The window is half-open. With start 1000 it is active through now 600999 and ends at
        // 601000. A now earlier than start, or a start of 0, means inactive.
        graceActive(graceStartMs, nowMs) -> Source.GRACE
        else -> Source.NONE
    }
}
