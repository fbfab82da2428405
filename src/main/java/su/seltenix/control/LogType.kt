package su.seltenix.control

/** Типы событий runtime-журнала. */
enum class LogType { LINK, AGENT, SERVER, LIMIT, ERROR }
