package su.seltenix.control

/**
 * Короткий журнал событий привета с моментами (мс). Кап [max] не даёт ему разрастаться:
 * самые старые строки вытесняются.
 *
 * Несколько подряд идущих событий с одним именем не плодят строки: [add] сворачивает их в
 * `name ×N`.
 */
class BootEvents(private val max: Int = 40) {

    /** [count] — сколько подряд идущих событий с таким [name] свёрнуто в эту строку. */
    data class Item(val name: String, val timeMs: Long, var count: Int = 1)

    private val items = ArrayList<Item>()

    /** Запомнить событие [name] в момент [timeMs]; дубль подряд увеличивает счётчик строки. */
    @Synchronized
    fun add(name: String, timeMs: Long) {
        /**
         * Only the immediately preceding row is compared. A, B, A gives three rows, not A ×2.
         */
        val last = items.lastOrNull()
        if (last != null && last.name == name) {
            // The merged row keeps the first occurrence's timeMs, so the rendered time is when the
            // run began.
            last.count++
            return
        }
        items.add(Item(name, timeMs))
        /**
         * Trimming happens only when a row is appended. With max ≤ 0 every new row is dropped at
         * once.
         */
        while (items.size > max) items.removeAt(0)
    }

    /** Копия журнала (собственный список и собственные элементы). */
    @Synchronized
    fun all(): List<Item> = items.map { Item(it.name, it.timeMs, it.count) }
    @Synchronized
    fun isEmpty(): Boolean = items.isEmpty()

    /** Журнал одной строкой через `; `, напр. `--: poll(gone&closed) ×3`. */
    @Synchronized
    fun rendered(fmt: (Long) -> String): String = items.joinToString("; ") { e ->
        if (e.count > 1) "${fmt(e.timeMs)} ${e.name} ×${e.count}" else "${fmt(e.timeMs)} ${e.name}"
    }
}
