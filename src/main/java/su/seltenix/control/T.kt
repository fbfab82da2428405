/*
 * Resolves display strings by key through an optional provider and falls back to the given text;
 * the vararg overload formats with the default locale.
 */
package su.seltenix.control

import java.util.Locale

object T {
    @Volatile var provider: ((String) -> String?)? = null

    fun txt(key: String, fallback: String): String = provider?.invoke(key) ?: fallback

    fun txt(key: String, fallback: String, vararg args: Any?): String {
        val pattern = provider?.invoke(key) ?: fallback
        return if (args.isEmpty()) pattern else String.format(Locale.getDefault(), pattern, *args)
    }
}
