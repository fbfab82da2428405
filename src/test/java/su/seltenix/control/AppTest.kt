/*
 * Runs MainActivity under Robolectric and checks the startup flow. The tests cover four cases: the
 * splash hands over to chat, each show call brings up its screen, an expired trial leaves only the
 * expired screen, and the chat feed survives a restart while queued offline sends do not. Each
 * test builds a fresh activity through start. idle advances the main looper's clock so that
 * delayed tasks run.
 */
package su.seltenix.control

import android.os.Looper
import android.view.View
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Запуск приложения: заставка → чат, экраны через show*(), триал. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private fun prefs() = Prefs(RuntimeEnvironment.getApplication())

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun current(act: MainActivity) = act.supportFragmentManager.findFragmentById(R.id.container)

    @Test
    fun startGoesThroughSplashIntoChat() {
        val act = start()
        assertTrue(current(act) is BootSplashFragment)
        // This advances looper time only; no real 45 seconds pass, but every scheduled splash step
        // gets to run.
        idle(45_000)
        assertTrue(current(act) is ChatFragment)
        assertNotNull(act.findViewById<View>(R.id.rvChat))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.headerBar).visibility)
    }

    @Test
    fun everyScreenOpensThroughItsShowCall() {
        // Sets a language so that appLang is not empty at startup, unlike in the other tests.
        prefs().saveAppLang("ru")
        val act = start()
        val screens = listOf<Pair<() -> Unit, Int>>(
            act::showChat to R.id.etChatInput,
            act::showSettings to R.id.etAddress,
            act::showLogs to R.id.rvLogs,
            act::showServers to R.id.boxMine,
            act::showTerms to R.id.llSubRows,
            act::showModelShop to R.id.shopOptions,
        )
        for ((show, viewId) in screens) {
            show()
            idle(100)
            assertNotNull("view $viewId", act.findViewById<View>(viewId))
        }
        act.showSpryScene()
        idle(100)
        assertTrue(current(act) is SprySceneFragment)
        // Jobs and the session log are reached through settings buttons rather than show calls, so
        // settings is reopened before each click.
        act.showSettings(); idle(100)
        act.findViewById<View>(R.id.btnGotoJobs).performClick(); idle(100)
        assertNotNull(act.findViewById<View>(R.id.rvJobs))
        act.showSettings(); idle(100)
        act.findViewById<View>(R.id.btnGotoLog).performClick(); idle(100)
        assertNotNull(act.findViewById<View>(R.id.etTask))
    }

    @Test
    fun firstStartThirtyOneDaysAgoShowsOnlyTheExpiredScreen() {
        // The first start is dated 31 days back. The gear click then checks that no other screen
        // opens and that no client was created.
        prefs().firstStartMs = System.currentTimeMillis() - 31 * TrialGate.DAY_MS
        val act = start()
        idle(45_000)
        assertTrue(current(act) is ExpiredFragment)
        assertNotNull(act.findViewById<View>(R.id.tvExpiredTitle))
        act.findViewById<View>(R.id.btnGear).performClick()
        idle(100)
        assertTrue(current(act) is ExpiredFragment)
        assertEquals(null, act.client)
    }

    @Test
    fun chatFeedIsKeptAcrossRestartsButAQueuedMessageIsNot() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        first.get().chatStore.addSystem("kept across restarts")
        assertTrue(first.get().sendChat("queued offline"))
        // The first activity is fully torn down before a second one starts and reads the stored
        // feed.
        first.pause().stop().destroy()
        val feed = start().chatStore.all()
        assertTrue(feed.any { it.text == "kept across restarts" })
        // startsWith allows for any suffix added to queued text.
        assertTrue(feed.none { it.text.startsWith("queued offline") })
    }
}
