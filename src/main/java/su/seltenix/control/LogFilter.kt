package su.seltenix.control

/** Фильтр журнала по типу; null — все записи. Порядок хранилища сохраняется. */
object LogFilter {
    fun apply(entries: List<LogEntry>, type: LogType?): List<LogEntry> =
        if (type == null) entries else entries.filter { it.type == type }
}
