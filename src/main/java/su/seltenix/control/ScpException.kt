package su.seltenix.control

import java.io.IOException

/** Ошибка протокола/крипто SCP/1. */
class ScpException(message: String) : IOException(message)
