package su.seltenix.control

import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Единый биндер текста в пузырях/инфо-строке чата: ссылки из [ChatLinks] становятся
 * кликабельными, а на API 23+ задаётся простая стратегия переноса строк.
 */
object ChatBubbles {

    /**
     * Заполнить [tv] текстом [text]: обычный текст при отсутствии ссылок, иначе
     * [SpannableStringBuilder] с [ChatLinkSpan] поверх каждого найденного интервала. Каждый вызов
     * пересоздаёт спаны, поэтому rebind корректен.
     */
    fun bind(tv: TextView, text: String) {
        val links = ChatLinks.findLinks(text)
        // The plain path leaves movementMethod unchanged from any earlier bind of this view.
        if (links.isEmpty()) {
            tv.text = text
        } else {
            val sb = SpannableStringBuilder(text)
            val color = ContextCompat.getColor(tv.context, R.color.chat_link)
            for (r in links) {
                // r.start..r.end must lie within text, or setSpan throws. EXCLUSIVE_EXCLUSIVE
                // keeps text inserted at the edges outside the link.
                sb.setSpan(ChatLinkSpan(r.url, color), r.start, r.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            tv.text = sb
            // LinkMovementMethod делает ClickableSpan кликабельным.
            tv.movementMethod = LinkMovementMethod.getInstance()
        }
        // Applied on both paths.
        setBreakStrategy(tv)
    }

    private fun setBreakStrategy(tv: TextView) {
        // Простая стратегия переноса строк (доступна с API 23).
        if (Build.VERSION.SDK_INT >= 23) {
            tv.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        }
    }
}
