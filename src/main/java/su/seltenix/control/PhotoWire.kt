package su.seltenix.control

import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

/** JSON вложения фото. */
object PhotoWire {

    /** Длина base64 (с паддингом) ДО кодирования. */
    fun b64Len(p: PreparedPhoto): Int = ((p.jpeg.size + 2) / 3) * 4

    /** `{mime,data,w,h,name}`. >4 МБ в base64 → [PhotoTooLarge]. */
    @Throws(JSONException::class, PhotoTooLarge::class)
    fun attachmentJson(p: PreparedPhoto): JSONObject {
        val data = Base64.getEncoder().encodeToString(p.jpeg)
        // The limit is inclusive: exactly 4 MiB passes. b64Len gives the same length without
        // encoding, for example 10 bytes gives 16 characters.
        if (data.length > PhotoSpec.MAX_B64) throw PhotoTooLarge("фото больше 4 МиБ в base64")
        return JSONObject()
            .put("mime", p.mime).put("data", data)
            .put("w", p.w).put("h", p.h).put("name", p.name)
    }
}
