package su.seltenix.control

import java.util.Locale

/**
 * Фразы ошибок/статусов SCP. Перевод по ключу берётся через колбэк [localize];
 * если колбэк не задан или не вернул фразу — используется [fallback].
 * Плейсхолдеры в [fallback] — как в String.format (%1$s/%2$s...).
 */
object ScpPhrases {
    /**
     * Volatile so a callback set on one thread is seen by others.
     */
    @Volatile
    var localize: ((String) -> String?)? = null

    fun txt(key: String, fallback: String, vararg args: Any?): String {
        val tpl = localize?.invoke(key) ?: fallback
        // With no args the template is returned as is, so a lone '%' does not fail.
        return if (args.isEmpty()) tpl else String.format(Locale.getDefault(), tpl, *args)
    }
}
