/*
 * Tracks agent jobs by id. JobEntry holds one job's reported state. JobStore keeps entries under a
 * lock, lists them newest first, and calls onChanged outside the lock after each put or clear.
 */
package su.seltenix.control

/** Задача агента и её состояние по сообщениям шлюза. */
data class JobEntry(
    val id: String,
    val task: String,
    val workdir: String = "",
    val status: String = "queued",
    val exitCode: Int? = null,
    val answer: String = "",
) {
    fun renderLine(): String = "$id · $status" + (exitCode?.let { " (exit=$it)" } ?: "")
}

/** Список задач сессии: новые — сверху. */
class JobStore {
    private val items = LinkedHashMap<String, JobEntry>()

    @Volatile var onChanged: (() -> Unit)? = null

    fun all(): List<JobEntry> = synchronized(this) { items.values.reversed() }

    fun put(e: JobEntry) {
        // Putting an id that is already stored replaces that entry in place, so it keeps its
        // original position in the list.
        synchronized(this) { items[e.id] = e }
        onChanged?.invoke()
    }

    fun get(id: String): JobEntry? = synchronized(this) { items[id] }

    fun clear() {
        synchronized(this) { items.clear() }
        onChanged?.invoke()
    }
}
