package su.seltenix.control

/** Конфиг подключения: куда и с каким ключом сервера подключаться. */
data class ScpConfig(
    val host: String,
    val port: Int,
    val serverPubB64: String,   // base64 публичный ключ сервера
    val pairCode: String,       // код связки
    val devId: String,
)
