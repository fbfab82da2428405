package su.seltenix.control

/** Операции над изображением типа [I], нужные [PhotoCompressor]. */
interface ImageCodec<I> {
    fun decode(bytes: ByteArray): I?
    fun width(img: I): Int
    fun height(img: I): Int
    fun rotate(img: I, degrees: Int): I & Any
    fun scale(img: I, w: Int, h: Int): I & Any
    fun encodeJpeg(img: I, quality: Int): ByteArray
}
