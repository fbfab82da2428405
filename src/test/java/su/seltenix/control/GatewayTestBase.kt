/*
 * Gives each Robolectric test a running GatewayStub on loopback and a built MainActivity. Before
 * each test, the stub starts, the test key store is installed and auto music is turned off, and
 * only then is the activity built. After each test, the activity disconnects first and then the
 * stub stops. Subclasses act through saveSettings and connect, and wait with waitFor, which runs
 * the main looper between checks.
 */
package su.seltenix.control

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import su.seltenix.gateway.GatewayStub

/** The app started under Robolectric beside a gateway stand-in on 127.0.0.1. */
abstract class GatewayTestBase {
    protected lateinit var gw: GatewayStub
    protected lateinit var act: MainActivity

    @Before
    fun startBoth() {
        // Port 0 lets start() bind any free port. A new temp directory per test gives the stub a
        // fresh key and no registered devices.
        gw = GatewayStub(0, File(Files.createTempDirectory("gw").toFile(), "gateway.key"))
        gw.start()
        TestKeyStore.install()
        Prefs(RuntimeEnvironment.getApplication()).autoMusic = false
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stopBoth() {
        act.disconnect()
        gw.stop()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    protected fun waitFor(what: String, cond: () -> Boolean) {
        repeat(300) {
            idle()
            if (cond()) return
            // The real sleep gives the stub's threads and the client's threads time to work while
            // the main looper is held.
            Thread.sleep(30)
        }
        throw AssertionError("timed out: $what; log: " + act.logStore.all().joinToString(" | ") { it.text })
    }

    /** Fills the settings screen and presses Save, as a user does. */
    protected fun saveSettings(key: String) {
        act.showSettings()
        idle()
        act.findViewById<EditText>(R.id.etAddress).setText("127.0.0.1:${gw.port}")
        act.findViewById<EditText>(R.id.etServerKey).setText(key)
        act.findViewById<EditText>(R.id.etPairCode).setText(gw.pairCode)
        act.findViewById<TextView>(R.id.btnSave).performClick()
    }

    protected fun connect() {
        saveSettings("")
        waitFor("online") { act.isConnected && act.clipAvailable() }
    }
}
