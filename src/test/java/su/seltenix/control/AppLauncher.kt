package su.seltenix.control

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, the host's part only (README: "Start the app"):
 * -Dgateway=host:port -Dkey=B64 -Dpair=CODE go in through the settings screen, -Dsay=TEXT is
 * typed into the chat, then the main looper runs for -Dseconds and the screen's texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        TestKeyStore.install()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val gateway = System.getProperty("gateway").orEmpty()
        if (gateway.isNotBlank()) {
            act.showSettings()
            loop(1)
            act.findViewById<EditText>(R.id.etAddress).setText(gateway)
            act.findViewById<EditText>(R.id.etServerKey).setText(System.getProperty("key").orEmpty())
            act.findViewById<EditText>(R.id.etPairCode).setText(System.getProperty("pair").orEmpty())
            act.findViewById<TextView>(R.id.btnSave).performClick()
            loop(5)
            act.showChat()
        }
        val say = System.getProperty("say").orEmpty()
        if (say.isNotBlank()) {
            loop(1)
            act.findViewById<EditText>(R.id.etChatInput).setText(say)
            act.findViewById<android.view.View>(R.id.btnChatSend).performClick()
        }
        loop(System.getProperty("seconds", "45").toLong())
        println("== header: " + act.findViewById<TextView>(R.id.tvHeaderStatus).text)
        act.findViewById<RecyclerView>(R.id.rvChat)?.let { rv ->
            for (i in 0 until rv.childCount) println("== chat: " + texts(rv.getChildAt(i)))
        }
        act.logStore.all().forEach { println("== log: " + it.render()) }
    }

    private fun texts(v: android.view.View): String = when (v) {
        is TextView -> v.text.toString()
        is android.view.ViewGroup -> (0 until v.childCount).map { texts(v.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" ")
        else -> ""
    }

    /** Runs the main looper in real time, so the link's threads and the app's timers both move. */
    private fun loop(seconds: Long) {
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }
}
