/*
 * Builds the activity under the ru qualifier and checks the Russian header. It then taps the
 * English button on the splash and lets 45 s of main-looper time pass. After that, the test
 * expects the saved language to be en and the splash start time to be unchanged. The chip, header
 * and ChatStore texts must be in English, and the experiment dialog must log the relocate start
 * line.
 */
package su.seltenix.control

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The splash's language choice shows the app in that language. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class LanguageTest {
    @Test
    fun choosingEnglishOnTheSplashShowsChipsAndHeaderInEnglish() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val ru = controller.get()
        val started = ru.splashStartMs
        assertEquals("нет связи", ru.findViewById<TextView>(R.id.tvHeaderStatus).text.toString())
        ru.findViewById<Button>(R.id.btnLangEn).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        val act = controller.get()
        assertEquals("en", Prefs(act).appLang())
        // An unchanged splashStartMs means switching the language did not restart the splash
        // timing.
        assertEquals(started, act.splashStartMs)
        val chip = act.findViewById<Button>(R.id.chipHelp)
        assertEquals("Help me figure out where to start", chip.text.toString())
        assertEquals("offline", act.findViewById<TextView>(R.id.tvHeaderStatus).text.toString())
        assertEquals("Connection restored.", ChatStore.LINK_RESTORED)
        // The chip opens a dialog, taken on the next line as the latest one Robolectric recorded.
        // Its try button must write the relocate start text to the log.
        act.findViewById<Button>(R.id.chipExperiment).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<Button>(R.id.btnExperimentTry)!!.performClick()
        assertTrue(act.logStore.all().any { it.text == act.getString(R.string.log_relocate_start) })
    }
}
