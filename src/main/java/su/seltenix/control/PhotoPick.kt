/*
 * Turns an image behind a content URI into a compressed photo. The whole file is read into memory,
 * and its EXIF rotation and provider display name are derived. All three go with the Bitmap-backed
 * codec to PhotoCompressor.compress, which does the rotate, resize and encode work through the
 * ImageCodec calls that BitmapCodec implements. newCameraFile supplies a temp JPEG under the cache
 * for capture, and decodeThumb builds a preview whose long side is at most maxPx. The object keeps
 * no state between calls.
 */
package su.seltenix.control

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.OpenableColumns
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/** Точка входа фото: источник → prepare (EXIF-поворот, ресайз, сжатие).
 *  Вся обработка — чистый [PhotoCompressor]; здесь только I/O Android. */
internal object PhotoPick {

    /** Угол поворота из EXIF (градусы); не смогли прочитать → 0 (не поворачиваем). */
    fun exifDegrees(raw: ByteArray): Int =
        try {
            // A missing orientation tag reads as ORIENTATION_NORMAL, and unparseable bytes land in
            // the catch, so both give 0.
            val orient = ExifInterface(ByteArrayInputStream(raw))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            // Only the three pure rotations map to degrees; mirrored or transposed orientations
            // fall to 0 and are left uncorrected.
            when (orient) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (_: Exception) {
            0
        }

    /** Из URI (галерея/камера) → сжатое фото. Прочитали байты, EXIF, сжали. */
    @Throws(IOException::class)
    fun prepare(context: Context, uri: Uri): PreparedPhoto {
        // A null stream from the resolver becomes an IOException rather than a null result.
        val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException(T.txt("photo_err_unreadable", "фото не читается"))
        // Zero-length input is rejected here, so the compressor never receives an empty array.
        if (raw.isEmpty()) throw IOException(T.txt("photo_err_empty", "фото пустое"))
        return PhotoCompressor.compress(
            raw, exifDegrees(raw), displayName(context, uri), BitmapCodec
        )
    }

    /** Имя файла из провайдера; нет или пустое → "photo.jpg". */
    fun displayName(context: Context, uri: Uri): String =
        (try {
            // A query exception or an empty cursor gives null, and a blank name is treated the
            // same way.
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
            )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        } catch (_: Exception) { null })?.takeIf { it.isNotBlank() } ?: "photo.jpg"

    /** Файл под камеру: cache/camera/capture_XXXX.jpg. */
    @Throws(IOException::class)
    fun newCameraFile(context: Context): File {
        // The mkdirs result is ignored; if the directory still doesn't exist, createTempFile
        // throws IOException.
        val dir = File(context.cacheDir, "camera").apply { if (!isDirectory) mkdirs() }
        return File.createTempFile("capture_", ".jpg", dir)
    }

    /** Миниатюра превью: сначала только границы, затем декод с inSampleSize и доводка до maxPx. */
    fun decodeThumb(jpeg: ByteArray, maxPx: Int): Bitmap? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, o)
        if (o.outWidth <= 0 || o.outHeight <= 0) return null
        var sample = 1
        var longSide = maxOf(o.outWidth, o.outHeight)
        // Example: 4000x3000 with maxPx 500 halves 4000→2000→1000→500, giving sample 8; it stops
        // before going under maxPx.
        while (longSide / 2 >= maxPx) { sample *= 2; longSide /= 2 }
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts) ?: return null
        // Sampling only reaches powers of two, so an exact rescale to maxPx may still be needed.
        return if (maxOf(bmp.width, bmp.height) > maxPx) {
            val (tw, th) = PhotoCompressor.scaledSize(bmp.width, bmp.height, maxPx)
            Bitmap.createScaledBitmap(bmp, tw, th, true)
        } else bmp
    }

    /** ImageCodec на android.graphics.Bitmap. */
    object BitmapCodec : ImageCodec<Bitmap> {
        override fun decode(bytes: ByteArray): Bitmap? =
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

        override fun width(img: Bitmap) = img.width
        override fun height(img: Bitmap) = img.height

        override fun rotate(img: Bitmap, degrees: Int): Bitmap {
            // Multiples of 360 return the same instance untouched.
            if (degrees % 360 == 0) return img
            val m = Matrix().apply { postRotate(degrees.toFloat()) }
            return Bitmap.createBitmap(img, 0, 0, img.width, img.height, m, true)
        }

        /**
         * Clamping to 1 avoids the IllegalArgumentException createScaledBitmap throws for zero
         * sizes.
         */
        override fun scale(img: Bitmap, w: Int, h: Int): Bitmap =
            Bitmap.createScaledBitmap(img, w.coerceAtLeast(1), h.coerceAtLeast(1), true)

        override fun encodeJpeg(img: Bitmap, quality: Int): ByteArray {
            val out = ByteArrayOutputStream()
            img.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), out)
            return out.toByteArray()
        }
    }
}
