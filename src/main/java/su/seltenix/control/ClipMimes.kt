/*
 * Supplies the MIME filter list for choosing documents and two metadata lookups for a content URI.
 * Each lookup queries one OpenableColumns column through the ContentResolver, reads only the first
 * row, and catches any exception, so a value is always returned: the name falls back to the URI's
 * last path segment or "file", and the size falls back to 0.
 */
package su.seltenix.control

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

/** MIME-фильтры выбора файла: PDF, документы Office/ODF, RTF, текст, CSV
 *  и картинки. */
object ClipMimes {
    val OPENABLE = arrayOf(
        "application/pdf",
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.oasis.opendocument.text",
        "application/vnd.oasis.opendocument.spreadsheet",
        "application/vnd.oasis.opendocument.presentation",
        "application/rtf",
        "text/plain",
        "text/csv",
        "image/*",
    )

    /** Отображаемое имя документа (OpenableColumns.DISPLAY_NAME), с фолбэком
     *  на хвост пути и «file», если имя получить не удалось. */
    fun displayName(cr: ContentResolver, uri: Uri): String {
        try {
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // A null or blank name falls through to the fallback; the return leaves
                    // displayName from inside use, which still closes the cursor.
                    if (i >= 0) c.getString(i)?.takeIf { it.isNotBlank() }?.let { return it }
                }
            }
        } catch (_: Exception) {
        }
        return uri.lastPathSegment ?: "file"
    }

    /** Размер документа (OpenableColumns.SIZE) или 0, если неизвестен. */
    fun sizeBytes(cr: ContentResolver, uri: Uri): Long {
        try {
            cr.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val i = c.getColumnIndex(OpenableColumns.SIZE)
                    // A NULL size is skipped rather than read with getLong, so it ends at the
                    // unknown result.
                    if (i >= 0 && !c.isNull(i)) return c.getLong(i)
                }
            }
        } catch (_: Exception) {
        }
        // A real zero-byte file also yields 0, so both cases share this value.
        return 0L
    }
}
