/*
 * Plain JUnit tests, with no Robolectric runner, of three rules. First, PathQuality forgets bans
 * once banMs has passed. Second, text lookup falls back when the provider has no text. Third,
 * ScpClient reports onDisconnected when close() comes while a connect is still in progress. The
 * first test injects its clock; the last one uses real local sockets.
 */
package su.seltenix.control

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import su.seltenix.gateway.GatewayStub

/** Rules the jobs rest on, where the first commit went wrong. */
class RulesTest {
    @Test
    fun expiredBansAreDroppedWhileListingBannedEndpoints() {
        var now = 0L
        val pq = PathQuality(nowMs = { now }, banMs = 1000)
        // Two timeouts per endpoint ban both, and each endpoint is listed once, in first-seen
        // order. At now 5000, more than banMs 1000 after the bans, the list must be empty.
        pq.recordHandshakeTimeouts(listOf("a:1", "b:1", "a:1", "b:1"))
        assertEquals(listOf("a:1", "b:1"), pq.bannedEndpoints())
        now = 5000
        assertEquals(emptyList<String>(), pq.bannedEndpoints())
    }

    @Test
    fun keysWithoutATextFallBack() {
        T.provider = { key -> if (key == "known") "known text %1\$d" else null }
        try {
            assertEquals("known text 3", T.txt("known", "fb %1\$d", 3))
            assertEquals("fallback", T.txt("chat_outbox_suffix", "fallback"))
        } finally {
            // The provider is reset in finally so a failed assertion does not leave it set for
            // later tests.
            T.provider = null
        }
    }

    @Test
    fun closeDuringTheRaceStillReportsTheDisconnect() {
        // The first address accepts and never answers; close() lands while the second waits its turn.
        ServerSocket(0).use { silent ->
            val down = CountDownLatch(1)
            // Nothing ever calls accept on this socket, but connects still complete through its
            // backlog. The client therefore gets a TCP connection that never sends data.
            val c = ScpClient(listOf("127.0.0.1:${silent.localPort}", "127.0.0.1:${silent.localPort}"), null, "dev",
                ByteArray(32), "code", object : ScpClient.Listener {
                    override fun onConnected(regdNow: Boolean) {}
                    override fun onLog(level: String, msg: String) {}
                    override fun onDisconnected(reason: String) { down.countDown() }
                    override fun onSessionMessage(json: JSONObject) {}
                }, allowTofu = true)
            c.connect(Executors.newSingleThreadExecutor())
            Thread.sleep(50)
            c.close()
            assertTrue(down.await(4, TimeUnit.SECONDS))
        }
        // close() lands mid-handshake, before the attempt wins: the session is not brought up.
        val gw = GatewayStub(0, File(Files.createTempDirectory("gw").toFile(), "gateway.key"))
        gw.start()
        try {
            val down = CountDownLatch(1)
            var up = false
            // lateinit lets the listener below call close() on c itself, from the log callback
            // that sees a line starting with ServerHello.
            lateinit var c: ScpClient
            c = ScpClient(listOf("127.0.0.1:${gw.port}"), null, "dev", ByteArray(32), gw.pairCode,
                object : ScpClient.Listener {
                    override fun onConnected(regdNow: Boolean) { up = true }
                    override fun onLog(level: String, msg: String) { if (msg.startsWith("ServerHello")) c.close() }
                    override fun onDisconnected(reason: String) { down.countDown() }
                    override fun onSessionMessage(json: JSONObject) {}
                }, allowTofu = true)
            c.connect(Executors.newSingleThreadExecutor())
            assertTrue(down.await(4, TimeUnit.SECONDS))
            // Both must hold: onConnected never ran, and the client does not report itself
            // connected.
            assertFalse(up || c.connected)
        } finally {
            gw.stop()
        }
    }
}
