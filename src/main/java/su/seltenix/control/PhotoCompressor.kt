/*
 * Turns raw image bytes into a JPEG that fits a byte limit. It decodes the image, rotates it by
 * the EXIF angle and fits it into PhotoSpec.MAX_SIDE. It then re-encodes while stepping down
 * PhotoSpec.QUALITY_LADDER. Once the last quality is reached, it shrinks the image by a quarter
 * per pass until the output fits.
 */
package su.seltenix.control

import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

object PhotoCompressor {
    /** Вписать (w,h) в квадрат maxSide с сохранением пропорций (не апскейлим). */
    fun scaledSize(w: Int, h: Int, maxSide: Int): Pair<Int, Int> {
        val sw = w.coerceAtLeast(1)
        val sh = h.coerceAtLeast(1)
        val max = max(sw, sh)
        if (max <= maxSide) return sw to sh
        val k = maxSide.toDouble() / max
        // Example: 4000x3000 with maxSide 1600 gives k 0.4 and a size of 1600x1200. Each side
        // stays at least 1.
        return maxOf(1, (sw * k).roundToInt()) to maxOf(1, (sh * k).roundToInt())
    }

    @Throws(IOException::class)
    fun <I> compress(
        raw: ByteArray,
        exifDegrees: Int,
        name: String,
        codec: ImageCodec<I>,
        limitBytes: Long = PhotoSpec.MAX_FILE_BYTES,
    ): PreparedPhoto {
        var img = codec.decode(raw) ?: throw IOException("фото не читается")
        // Zero or any multiple of 360, including negatives such as -360, skips the rotation.
        if (exifDegrees % 360 != 0) img = codec.rotate(img, exifDegrees)

        val (w0, h0) = scaledSize(codec.width(img), codec.height(img), PhotoSpec.MAX_SIDE)
        img = codec.scale(img, w0, h0)

        var li = 0
        var data = codec.encodeJpeg(img, PhotoSpec.QUALITY_LADDER[li])
        var guard = 0
        while (data.size > limitBytes) {
            guard++
            if (guard > 40) throw PhotoTooLarge("фото не удалось ужать до лимита")  // защита от зависания
            if (li + 1 < PhotoSpec.QUALITY_LADDER.size) {
                li++
            } else {
                // качество уже минимальное — уменьшаем размер
                val side = max(codec.width(img), codec.height(img))
                // Shrinking stops once the longer side is at or below PhotoSpec.MIN_SIDE. For
                // example, a 1600 side shrinks to 1200 on the next pass.
                if (side <= PhotoSpec.MIN_SIDE) throw PhotoTooLarge("фото не удалось ужать до лимита")
                val (w, h) = scaledSize(codec.width(img), codec.height(img), side * 3 / 4)
                img = codec.scale(img, w, h)
            }
            data = codec.encodeJpeg(img, PhotoSpec.QUALITY_LADDER[li])
        }
        return PreparedPhoto(data, codec.width(img), codec.height(img), name.ifBlank { "photo.jpg" })
    }
}
