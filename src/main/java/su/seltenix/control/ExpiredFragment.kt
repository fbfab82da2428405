package su.seltenix.control

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment

/** Blocking screen for an expired build, with a link to check for an update. */
class ExpiredFragment : Fragment(R.layout.fragment_expired) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Outside MainActivity nothing is bound, and the view keeps its layout defaults.
        val act = activity as? MainActivity ?: return
        view.findViewById<TextView>(R.id.tvExpiredTitle)?.text = getString(R.string.expired_title)
        // The button hands the update address to the host activity to open outside the app.
        view.findViewById<Button>(R.id.btnCheckUpdate)
            ?.setOnClickListener { act.openExternal("https://updates.example") }
    }
}
