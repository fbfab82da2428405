package su.seltenix.control

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import su.seltenix.gateway.GatewayStub

/** Связь с заглушкой шлюза через экран настроек. */
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private lateinit var gw: GatewayStub
    private lateinit var act: MainActivity

    @Before
    fun setUp() {
        val dir = Files.createTempDirectory("gw").toFile()
        gw = GatewayStub(0, File(dir, "gateway.key"))
        gw.start()
        TestKeyStore.install()
        Prefs(RuntimeEnvironment.getApplication()).autoMusic = false
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        act.disconnect()
        gw.stop()
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (cond()) return
            Thread.sleep(30)
        }
        throw AssertionError("timed out: $what; log: " + act.logStore.all().joinToString(" | ") { it.text })
    }

    /** Заполняет поля настроек и нажимает «Сохранить», как пользователь. */
    private fun saveSettings(key: String) {
        act.showSettings()
        shadowOf(Looper.getMainLooper()).idle()
        act.findViewById<EditText>(R.id.etAddress).setText("127.0.0.1:${gw.port}")
        act.findViewById<EditText>(R.id.etServerKey).setText(key)
        act.findViewById<EditText>(R.id.etPairCode).setText(gw.pairCode)
        act.findViewById<TextView>(R.id.btnSave).performClick()
    }

    private fun header() = act.findViewById<TextView>(R.id.tvHeaderStatus).text.toString()

    @Test
    fun pairsThroughTheSettingsScreenAndGoesOnline() {
        saveSettings("")
        waitFor("online header, enrolled") {
            act.isBusy && header() == act.getString(R.string.traffic_online) && Prefs(act).enrolled
        }
        assertEquals(gw.pubB64, Prefs(act).serverKey)
        assertTrue(gw.isRegistered(Prefs(act).devId))
    }

    @Test
    fun aWrongServerKeyIsRefusedByTheClient() {
        saveSettings(ScpCrypto.b64(ByteArray(32) { 7 }))
        waitFor("key mismatch logged") { act.logStore.all().any { "ключ сервера не совпадает" in it.text } }
        assertFalse(act.isBusy)
        assertEquals(0, gw.sessionCount())
    }

    @Test
    fun reconnectsAfterTheGatewayDropsTheLink() {
        saveSettings("")
        waitFor("online") { act.isBusy }
        val first = act.client
        gw.dropAll()
        waitFor("offline") { !act.isBusy }
        waitFor("back online") { act.isBusy && act.client !== first }
        assertEquals(act.getString(R.string.traffic_online), header())
    }
}
