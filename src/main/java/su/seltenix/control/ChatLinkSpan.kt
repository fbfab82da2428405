/*
 * Makes a chat link clickable. A click builds an ACTION_VIEW intent from the stored url and starts
 * it from the clicked view's context. If no activity can handle it, or starting it is refused, a
 * no_browser toast appears instead of a crash. Drawing paints the span in the given colour and
 * underlines it.
 */
package su.seltenix.control

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Toast

/**
 * [ClickableSpan], открывающий [url] во внешнем браузере через `ACTION_VIEW`.
 *
 * Если открыть не удалось (`ActivityNotFoundException` или `SecurityException`), показываем Toast.
 */
class ChatLinkSpan(private val url: String, private val color: Int) : ClickableSpan() {

    override fun onClick(widget: View) {
        val ctx = widget.context
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            ctx.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(ctx, R.string.no_browser, Toast.LENGTH_SHORT).show()
        } catch (_: SecurityException) {
            Toast.makeText(ctx, R.string.no_browser, Toast.LENGTH_SHORT).show()
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
        ds.isUnderlineText = true
        // Creating the typeface with NORMAL drops any bold or italic style the paint already
        // carried.
        ds.typeface = Typeface.create(ds.typeface, Typeface.NORMAL)
    }
}
