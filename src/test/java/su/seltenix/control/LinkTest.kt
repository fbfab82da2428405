/*
 * Tests the app's link to GatewayStub through the settings screen. It covers pairing, saving again
 * while online, a refused server key, reconnecting after a drop, and leaving the splash once the
 * link is up. Each test polls visible state with waitFor instead of sleeping for a fixed time.
 */
package su.seltenix.control

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Связь с заглушкой шлюза через экран настроек. */
@RunWith(RobolectricTestRunner::class)
class LinkTest : GatewayTestBase() {
    private fun header() = act.findViewById<TextView>(R.id.tvHeaderStatus).text.toString()

    @Test
    fun pairsThroughTheSettingsScreenAndGoesOnline() {
        saveSettings("")
        waitFor("online header, enrolled") {
            act.isConnected && header() == act.getString(R.string.traffic_online) && Prefs(act).enrolled
        }
        // saveSettings saved an empty key. Once pairing succeeds, that key is expected to be
        // replaced by the stub's public key.
        assertEquals(gw.pubB64, Prefs(act).serverKey)
        assertTrue(gw.isRegistered(Prefs(act).devId))
    }

    @Test
    fun saveWhileOnlineGivesOneNewSessionAndNoLostLink() {
        connect()
        val first = act.client
        saveSettings(gw.pubB64)
        waitFor("new session") { act.isConnected && act.client !== first }
        repeat(40) { idle() }
        // The stub counts only sessions that passed the handshake and removes each one when it
        // ends. A count of one therefore means the old session closed and no extra one opened.
        assertEquals(1, gw.sessionCount())
        assertTrue(act.client!!.connected)
        assertTrue(act.chatStore.all().none { it.text == ChatStore.LINK_RESTORED })
        assertTrue(act.logStore.all().none { it.text == act.getString(R.string.link_reconnect_fmt, 3L) })
    }

    @Test
    fun aWrongServerKeyIsRefusedByTheClient() {
        // The key has the right length but the wrong value, so the client must refuse it before
        // auth and the stub never adds a session.
        saveSettings(ScpCrypto.b64(ByteArray(32) { 7 }))
        waitFor("key mismatch logged") { act.logStore.all().any { "ключ сервера не совпадает" in it.text } }
        assertFalse(act.isConnected)
        assertEquals(0, gw.sessionCount())
    }

    @Test
    fun reconnectsAfterTheGatewayDropsTheLink() {
        connect()
        val first = act.client
        // This closes every session socket on the stub's side. The app must notice and come back
        // with a new client object.
        gw.dropAll()
        waitFor("offline") { !act.isConnected }
        waitFor("back online") { act.isConnected && act.client !== first }
        assertEquals(act.getString(R.string.traffic_online), header())
    }

    @Test
    fun splashJournalCompletesWithTheLinkUpWithoutWaitingForItsTimeout() {
        val p = Prefs(act)
        p.address = "127.0.0.1:${gw.port}"
        p.pairCode = gw.pairCode
        p.saveAppLang("en")
        act.disconnect()
        act = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // waitFor gives up after 30 s of main-looper time, before the splash's 40 s ceiling.
        waitFor("chat after the journal") {
            act.supportFragmentManager.findFragmentById(R.id.container) is ChatFragment
        }
    }
}
