package su.seltenix.control

/** Сжатое фото, готовое к отправке вложением чата. */
class PreparedPhoto(val jpeg: ByteArray, val w: Int, val h: Int, val name: String, val mime: String = "image/jpeg")
