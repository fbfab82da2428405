/*
 * Builds a screen listing shop options. For each entry of ModelShop.OPTIONS it creates a vertical
 * card of text lines and a button, then appends the card to the shopOptions container. All sizes
 * are given in dp and converted to pixels by the screen density. The button opens the option's url
 * in an external app through a view intent. The back button returns to the chat through
 * MainActivity.
 */
package su.seltenix.control

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class ModelShopFragment : Fragment(R.layout.fragment_model_shop) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val container = view.findViewById<LinearLayout>(R.id.shopOptions)
        // Multiplying a dp value by density gives pixels, and toInt drops any fraction. At density
        // 2.0 the 12dp side padding becomes 24px and the 8dp gap between cards becomes 16px.
        val density = resources.displayMetrics.density

        for (opt in ModelShop.OPTIONS) {
            val card = LinearLayout(requireContext())
            card.orientation = LinearLayout.VERTICAL
            card.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_chip)
            card.setPadding((12f * density).toInt(), (10f * density).toInt(), (12f * density).toInt(), (10f * density).toInt())
            val mlp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            mlp.topMargin = (8 * density).toInt()
            card.layoutParams = mlp

            // This local helper builds every text row of the card: full width, the chat text
            // colour and a 3dp top gap. Only the title passes bold with 15sp; the other rows use
            // the 13sp default.
            fun line(text: String, bold: Boolean = false, sizeSp: Float = 13f): TextView {
                val tv = TextView(requireContext())
                tv.text = text
                tv.textSize = sizeSp
                tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.chat_text))
                if (bold) tv.setTypeface(tv.typeface, android.graphics.Typeface.BOLD)
                val p = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                p.topMargin = (3 * density).toInt()
                tv.layoutParams = p
                return tv
            }

            card.addView(line(opt.title, bold = true, sizeSp = 15f))
            card.addView(line("Плюс: ${opt.plus}"))
            card.addView(line("Минус: ${opt.minus}"))
            card.addView(line("Цена примерно: ${opt.price}"))

            val open = Button(requireContext())
            open.text = getString(R.string.shop_open)
            open.isAllCaps = false
            open.textSize = 13f
            open.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_chip)
            open.setTextColor(ContextCompat.getColor(requireContext(), R.color.chat_text))
            val bp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            bp.topMargin = (6 * density).toInt()
            bp.gravity = android.view.Gravity.CENTER_HORIZONTAL
            open.layoutParams = bp
            open.setOnClickListener {
                try {
                    // Any exception while starting the intent, for example when no app can handle
                    // the URL, becomes a system chat message. If the host is not a MainActivity,
                    // the failure stays silent.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(opt.url)))
                } catch (e: Exception) {
                    (activity as? MainActivity)?.chatStore?.addSystem(getString(R.string.no_browser))
                }
            }
            card.addView(open)
            container.addView(card)
        }

        // This only works when the fragment is hosted by MainActivity. Under any other activity
        // the cast yields null and the click does nothing.
        view.findViewById<Button>(R.id.btnShopBack).setOnClickListener {
            (activity as? MainActivity)?.showChat()
        }
    }
}
