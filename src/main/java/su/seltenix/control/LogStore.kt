package su.seltenix.control

import java.io.IOException
import java.util.ArrayDeque

/** Runtime-журнал событий, ограниченный [max] записями. */
class LogStore(private val max: Int = MAX_EVENTS, private val persistence: Persistence? = null) {
    /**
     * Storage mirror: append per event, full rewrite only on the [max] rollover.
     */
    interface Persistence {
        @Throws(IOException::class)
        fun append(entry: LogEntry)

        @Throws(IOException::class)
        fun rewrite(entries: List<LogEntry>)

        fun clear()

        @Throws(IOException::class)
        fun load(): List<LogEntry>
    }

    /**
     * ArrayDeque is not thread-safe on its own. Every access after construction goes through
     * synchronized(this).
     */
    private val items = ArrayDeque<LogEntry>()

    /** Вызывается после изменения журнала (LogsFragment обновляет список). */
    @Volatile
    var onChanged: (() -> Unit)? = null

    init {
        // Seed from persistence: trim to max in memory only, without rewriting storage.
        try {
            // Keeps only the last max entries that storage returns; storage keeps its longer list
            // until the next rollover rewrite. If loading fails, whatever was seeded before the
            // failure stays.
            persistence?.load()?.forEach {
                items.addLast(it)
                while (items.size > max) items.removeFirst()
            }
        } catch (_: Exception) {}
    }

    fun add(type: LogType, text: String): LogEntry {
        val e = LogEntry(System.currentTimeMillis(), type, text)
        addEntry(e)
        return e
    }

    /** Push an already built [LogEntry]. */
    fun addEntry(e: LogEntry) {
        // Eviction and the storage write happen under one lock, so a rewrite and an append
        // never cross.
        var evicted = false
        synchronized(this) {
            items.addLast(e)
            while (items.size > max) {
                items.removeFirst()
                evicted = true
            }
            try {
                // On rollover, storage is rewritten from a fresh snapshot. Storage errors are
                // swallowed, so memory stays the source for all().
                if (evicted) persistence?.rewrite(all()) else persistence?.append(e)
            } catch (_: Exception) {}
        }
        // Runs on the caller's thread, outside the lock.
        onChanged?.invoke()
    }

    fun all(): List<LogEntry> = synchronized(this) { items.toList() }

    fun clear() {
        synchronized(this) { items.clear() }
        try {
            persistence?.clear()
        } catch (_: Exception) {}
        onChanged?.invoke()
    }

    companion object {
        const val MAX_EVENTS = 500
    }
}
