/*
 * Stores app settings in one private SharedPreferences file. Access goes through plain getter and
 * setter pairs, through property delegates that bind each var to a key and a default, and through
 * a JSON record of an unfinished clip upload. Every write uses apply(), so it returns before the
 * value reaches disk. endpointsOf splits the stored address list, and callers can also use it to
 * validate input before saving.
 */
package su.seltenix.control

import android.content.Context
import org.json.JSONObject

/** Настройки приложения (SharedPreferences). */
class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("spry_prefs", Context.MODE_PRIVATE)

    /** Незавершённая передача файла (скрепка) — для продолжения после перезапуска. */
    data class ClipUploadSave(
        val id: String, val path: String, val name: String, val size: Long,
        val mime: String, val sha: String, val received: Long,
    )

    fun quickLaunch(): Boolean = sp.getBoolean("quick_launch", false)
    fun saveQuickLaunch(on: Boolean) = sp.edit().putBoolean("quick_launch", on).apply()

    /** Пусто — язык ещё не выбран. */
    fun appLang(): String = sp.getString("app_lang", "") ?: ""
    fun saveAppLang(code: String) = sp.edit().putString("app_lang", code).apply()

    var splashPending: Boolean
        get() = sp.getBoolean("splash_pending", false)
        set(v) = sp.edit().putBoolean("splash_pending", v).apply()

    fun saveClipUpload(s: ClipUploadSave?) {
        // Passing null removes the saved upload, so loadClipUpload returns null afterwards.
        if (s == null) { sp.edit().remove("clip_upload").apply(); return }
        val o = JSONObject().put("id", s.id).put("path", s.path).put("name", s.name).put("size", s.size)
            .put("mime", s.mime).put("sha", s.sha).put("received", s.received)
        sp.edit().putString("clip_upload", o.toString()).apply()
    }

    fun loadClipUpload(): ClipUploadSave? {
        // A missing key and malformed JSON both give null. Fields missing from valid JSON become
        // empty strings or 0 through optString and optLong.
        val o = try { JSONObject(sp.getString("clip_upload", null) ?: return null) } catch (_: Exception) { return null }
        return ClipUploadSave(o.optString("id"), o.optString("path"), o.optString("name"), o.optLong("size"),
            o.optString("mime"), o.optString("sha"), o.optLong("received"))
    }

    // Связь: адреса шлюза (host:port через запятую), ключ сервера, код сопряжения, устройство.
    var address: String by str("address")
    fun endpoints(): List<String> = endpointsOf(address)
    var serverKey: String by str("server_key")
    var pairCode: String by str("pair_code")
    var devId: String by str("dev_id")
    /** Сид устройства, зашифрованный KeystoreCipher. */
    var devSeedToken: String by str("dev_seed")
    /**
     * The settings screen sets this to false whenever the saved address or server key changes.
     */
    var enrolled: Boolean by bool("enrolled", false)

    var autoMusic: Boolean by bool("auto_music", true)
    var intro: Boolean by bool("intro", false)

    var modelKey: String by str("model_key")
    var modelBaseUrl: String by str("model_base_url")
    var modelName: String by str("model_name")
    var modelFlow: String by str("model_flow")
    var poolAccepted: Boolean by bool("pool_accepted", false)

    // Триал: момент первого запуска и наибольшее виденное время.
    var firstStartMs: Long by long("first_start_ms")
    var maxSeenMs: Long by long("max_seen_ms")

    /**
     * Delegate factory. Each read goes straight to SharedPreferences, so nothing is cached and an
     * unset key reads as an empty string.
     */
    private fun str(key: String) = object : kotlin.properties.ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>) = sp.getString(key, "") ?: ""
        override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: String) =
            sp.edit().putString(key, value).apply()
    }

    /**
     * Same pattern for booleans. The given default is returned until the key is first written.
     */
    private fun bool(key: String, def: Boolean) = object : kotlin.properties.ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>) = sp.getBoolean(key, def)
        override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: Boolean) =
            sp.edit().putBoolean(key, value).apply()
    }

    /**
     * An unset long reads as 0, so a firstStartMs of 0 means it was never written.
     */
    private fun long(key: String) = object : kotlin.properties.ReadWriteProperty<Any?, Long> {
        override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>) = sp.getLong(key, 0L)
        override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: Long) =
            sp.edit().putLong(key, value).apply()
    }

    /**
     * Example: "a:1, b:2\nc:3" splits on comma, space and newline into a:1, b:2 and c:3. The empty
     * piece between the comma and the space is filtered out, and an empty address gives an empty
     * list.
     */
    companion object {
        /** Адреса шлюза из строки настроек: через запятую, пробел или с новой строки. */
        fun endpointsOf(address: String): List<String> =
            address.split(',', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }
    }
}
