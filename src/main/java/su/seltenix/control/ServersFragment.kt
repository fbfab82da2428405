/*
 * Builds the servers screen from MainActivity.srvList. Own servers come first, coloured by their
 * ok flag, followed by the community entries picked by Servers.nearestCommunity. Each entry sits
 * in a padded card that opens a dialog when tapped. onViewCreated registers listeners on the
 * activity that post rebuild onto the view, and onDestroyView removes them. Each rebuild clears
 * both boxes and refills them from scratch.
 */
package su.seltenix.control

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Экран «Серверы»: сверху свои серверы, снизу ближайшие серверы сообщества из MainActivity.srvList.
 * Перестраивается при обновлении списка (srvListListener) и по poolAckListener.
 * Тап по строке — карточка сервера.
 */
class ServersFragment : Fragment(R.layout.fragment_servers) {

    /**
     * Kept as one instance so onDestroyView can compare it by identity; once the view is gone,
     * view?.post skips the rebuild.
     */
    private val srvListener: () -> Unit = { view?.post { rebuild() } }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val act = requireActivity() as MainActivity
        act.srvListListener = srvListener
        // Both ack arguments are ignored; any ack triggers a full rebuild.
        act.poolAckListener = { _, _ -> view.post { rebuild() } }
        view.findViewById<Button>(R.id.btnAddServer).setOnClickListener { act.showSettings() }
        view.findViewById<Button>(R.id.btnServersBack).setOnClickListener { act.showChat() }
        rebuild()
    }

    override fun onDestroyView() {
        // The as? cast handles a detached fragment; in that case nothing is unregistered.
        val act = activity as? MainActivity
        if (act != null) {
            // снимаем только свой слушатель
            if (act.srvListListener === srvListener) act.srvListListener = null
            // Cleared no matter who set it, unlike srvListListener.
            act.poolAckListener = null
        }
        super.onDestroyView()
    }

    private fun rebuild() {
        // A posted rebuild can run after the view is destroyed, and then it does nothing.
        val v = view ?: return
        val act = activity as? MainActivity ?: return
        val ctx = v.context
        val d = ctx.resources.displayMetrics.density
        val boxMine = v.findViewById<LinearLayout>(R.id.boxMine)
        val boxSpry = v.findViewById<LinearLayout>(R.id.boxSpry)
        val btnAdd = v.findViewById<Button>(R.id.btnAddServer)
        // Clearing first keeps repeated rebuilds from stacking duplicate rows.
        boxMine.removeAllViews(); boxSpry.removeAllViews()
        val sl = act.srvList
        val mine = sl?.mine.orEmpty()
        // The add-server button is shown only while the own-server list is empty, which includes
        // srvList being null.
        if (mine.isEmpty()) {
            boxMine.addView(line(ctx, getString(R.string.srv_mine_empty), sp = 13f))
            btnAdd.visibility = View.VISIBLE
        } else {
            btnAdd.visibility = View.GONE
            for (m in mine) {
                // Uses the status_dot_online colour when m.ok is true and traffic_red otherwise.
                val col = ContextCompat.getColor(
                    ctx, if (m.ok) R.color.status_dot_online else R.color.traffic_red)
                val row = line(ctx, Servers.mineRow(m), bold = true)
                    .also { it.setTextColor(col) }
                row.setOnClickListener {
                    AlertDialog.Builder(requireContext()).setTitle(m.host)
                        .setMessage(Servers.mineCard(m).joinToString("\n"))
                        .setPositiveButton(R.string.btn_close, null).show()
                }
                boxMine.addView(card(ctx, d, row))
            }
        }
        val near = Servers.nearestCommunity(sl?.community.orEmpty())
        // With no nearby community entries, a single placeholder line replaces the list.
        if (near.isEmpty()) boxSpry.addView(line(ctx, getString(R.string.srv_spry_empty), sp = 13f))
        else for (c in near) {
            val full = Servers.communityRow(c)
            val row = line(ctx, full)
            row.setOnClickListener {
                AlertDialog.Builder(ctx).setMessage(Servers.communityTapText(c))
                    .setPositiveButton(R.string.btn_close, null).show()
            }
            boxSpry.addView(card(ctx, d, row))
        }
    }

    private fun line(ctx: Context, text: String, bold: Boolean = false,
                     sp: Float = 14f): TextView =
        TextView(ctx).apply {
            this.text = text
            textSize = sp
            setTextColor(ContextCompat.getColor(ctx, R.color.chat_text))
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private fun card(ctx: Context, d: Float, child: View): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(ctx, R.drawable.bg_chip)
            // Padding is in dp; at density 2.0 this gives 24 px left and right and 20 px top and
            // bottom.
            setPadding((12 * d).toInt(), (10 * d).toInt(), (12 * d).toInt(), (10 * d).toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (8 * d).toInt() }
            addView(child)
        }
}
