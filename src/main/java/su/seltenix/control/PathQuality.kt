/*
 * Counts handshake failures per endpoint within a sliding window and bans an endpoint once the
 * count reaches the threshold. Bans expire lazily, the next time isBad is asked about that
 * endpoint. All methods lock the same instance, so recordHandshakeTimeouts and filter can call
 * other synchronized methods because the lock is reentrant.
 */
package su.seltenix.control

/** Ведёт "испорченные" эндпоинты (хендшейки не проходят), на время баним. Чистая логика. */
class PathQuality(
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val failWindowMs: Long = 10 * 60_000L,   // окно счёта таймаутов
    private val banMs: Long = 30 * 60_000L,          // длительность бана
    private val failThreshold: Int = 2,
) {
    private val fails = HashMap<String, MutableList<Long>>()
    private val bannedUntil = HashMap<String, Long>()

    @Synchronized
    fun recordFailure(ep: String): Boolean {
        if (ep.isBlank()) return false
        val now = nowMs()
        val list = fails.getOrPut(ep) { mutableListOf() }
        list.add(now)
        // With the defaults, failures at 0 and 5 minutes ban the endpoint until 35 minutes.
        // Failures at 0 and 11 minutes leave only one entry in the window, so there is no ban.
        list.removeAll { it < now - failWindowMs }
        return if (list.size >= failThreshold) {
            bannedUntil[ep] = now + banMs
            list.clear()
            true
        } else false
    }

    @Synchronized
    fun recordHandshakeTimeouts(timeoutEndpoints: List<String>): List<String> =
        timeoutEndpoints.filter { recordFailure(it) }

    @Synchronized
    fun isBad(ep: String): Boolean {
        val until = bannedUntil[ep] ?: return false
        if (nowMs() >= until) { bannedUntil.remove(ep); return false }
        return true
    }

    @Synchronized
    fun filter(endpoints: List<String>): List<String> {
        val good = endpoints.filterNot { isBad(it) }
        return good.ifEmpty { endpoints }   // не убиваем всё, если всё забанено
    }

    @Synchronized
    fun bannedUntilMs(ep: String): Long = if (isBad(ep)) bannedUntil[ep] ?: 0L else 0L

    @Synchronized
    fun bannedEndpoints(): List<String> = bannedUntil.keys.toList().filter { isBad(it) }.sorted()
}
