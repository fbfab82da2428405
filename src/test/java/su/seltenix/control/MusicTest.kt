/*
 * Covers music playback and its reports, auto music at start, the help scene, the intro after the
 * splash and the settings switches, on top of GatewayTestBase. WolfPlayer is reached statically,
 * so its state outlives any one activity. For that reason each test first pauses it, and restart
 * disconnects and rebuilds the activity so start-time behaviour runs again.
 */
package su.seltenix.control

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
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
import org.robolectric.shadows.ShadowMediaPlayer

/** Music, the intro scene and the rest of the settings screen. */
@RunWith(RobolectricTestRunner::class)
class MusicTest : GatewayTestBase() {
    @Before
    fun quiet() {
        // Every data source gets a 60 000 ms track with no preparation delay, so the shadow player
        // can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        if (WolfPlayer.isPlaying) WolfPlayer.pause()
    }

    private fun click(id: Int) = act.findViewById<View>(id).performClick()

    private fun restart(): MainActivity {
        act.disconnect()
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return act
    }

    @Test
    fun playerPanelPlaysTheTrackAndTellsTheGatewayAndTheNotification() {
        connect()
        click(R.id.btnWolfiivese)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.playerPanel).visibility)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.tvPlayerHint).visibility)
        click(R.id.btnPlayerToggle)
        assertTrue(WolfPlayer.isPlaying)
        assertEquals(WolfPlayer.currentTitle(), act.findViewById<TextView>(R.id.tvPlayerTrack).text.toString())
        // The stub keeps every session message in inbox, so a music.state with playing true shows
        // the report reached it.
        waitFor("music.state") { gw.inbox.any { it.optString("t") == "music.state" && it.getJSONObject("music").optBoolean("playing") } }
        // 31 more 100 ms idles give about 3 s of looper time, by which point the hint is expected
        // to be hidden.
        repeat(31) { idle() }
        assertEquals(View.GONE, act.findViewById<View>(R.id.tvPlayerHint).visibility)
        // A separate LinkService is created only to read its last foreground notification. While
        // music is playing, that notification's one action carries the pause text.
        val service = Robolectric.buildService(LinkService::class.java).create().get()
        val n: Notification = shadowOf(service).lastForegroundNotification
        assertEquals(act.getString(R.string.notif_pause), n.actions.single().title.toString())
        // Sending ACTION_PLAYER_TOGGLE straight to onStartCommand must pause the player.
        service.onStartCommand(Intent(LinkService.ACTION_PLAYER_TOGGLE), 0, 1)
        assertFalse(WolfPlayer.isPlaying)
    }

    @Test
    fun autoMusicPlaysAtStartOrGrantsGraceWhenMuted() {
        val am = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        Prefs(act).autoMusic = true
        // Stream volume is the only input changed between the two restarts. At 5, music plays at
        // start; at 0, it does not, and the header then shows the status text for that case.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        restart()
        assertTrue(WolfPlayer.isPlaying)
        WolfPlayer.pause()
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        restart()
        assertFalse(WolfPlayer.isPlaying)
        act.updateHeader()
        assertEquals(TrafficLight.statusText(false, false, true, null, true),
            act.findViewById<TextView>(R.id.tvHeaderStatus).text.toString())
    }

    @Test
    fun spryChipOpensTheHelpSceneAndItsMailLineWritesToTheStudio() {
        act.showChat(); idle()
        click(R.id.chipSpry); idle()
        val scene = act.supportFragmentManager.findFragmentById(R.id.container)!!.view as SprySceneView
        // Started again once laid out, the scene still draws its crawl after T_CRAWL.
        scene.start()
        // This waits in real time, not looper time: T_CRAWL / TIME_SCALE seconds converted to
        // milliseconds, plus a 300 ms margin.
        Thread.sleep((SprySceneView.T_CRAWL / SprySceneView.TIME_SCALE * 1000).toLong() + 300)
        val canvas = Canvas(Bitmap.createBitmap(scene.width, scene.height, Bitmap.Config.ARGB_8888))
        scene.draw(canvas)
        // ShadowCanvas records each drawText call. The texts are collected, and the version line
        // must be among them.
        val drawn = (0 until shadowOf(canvas).textHistoryCount).map { shadowOf(canvas).getDrawnTextEvent(it).text }
        assertTrue(drawn.toString(), "Spry Control 0.7.0-beta" in drawn)
        scene.onEmailTap!!.invoke()
        // The mail line must start an activity whose data is a mailto URI for EMAIL.
        assertEquals("mailto:" + SprySceneView.EMAIL, shadowOf(act).nextStartedActivity.data.toString())
        scene.onFinish!!.invoke(); idle()
        assertTrue(act.supportFragmentManager.findFragmentById(R.id.container) is ChatFragment)
    }

    @Test
    fun introPlaysAfterTheSplashWhenItsSettingIsOn() {
        act.showSettings(); idle()
        // No Save is pressed, so the checkbox is expected to store the intro setting as soon as it
        // changes.
        act.findViewById<CheckBox>(R.id.chkIntro).isChecked = true
        Prefs(act).saveAppLang("en")
        restart()
        // 450 idles give 45 s of looper time, past the splash, before the container is checked for
        // the scene.
        repeat(450) { idle() }
        val scene = act.supportFragmentManager.findFragmentById(R.id.container)!!
        assertTrue(scene is SprySceneFragment)
        (scene.view as SprySceneView).onFinish!!.invoke(); idle()
        assertTrue(act.supportFragmentManager.findFragmentById(R.id.container) is ChatFragment)
    }

    @Test
    fun settingsSwitchesAndAboutLines() {
        Prefs(act).saveQuickLaunch(true)
        act.showSettings(); idle()
        val quick = act.findViewById<CheckBox>(R.id.chkQuickLaunch)
        assertTrue(quick.isChecked)
        quick.isChecked = false
        // Each toggle is read back at once from a new Prefs instance, so the switches must write
        // without a Save.
        assertFalse(Prefs(act).quickLaunch())
        act.findViewById<CheckBox>(R.id.chkAutoMusic).isChecked = false
        assertFalse(Prefs(act).autoMusic)
        assertTrue(act.findViewById<TextView>(R.id.tvAboutVersion).text.contains("0.7.0-beta"))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.tvAboutBeta).visibility)
        click(R.id.tvAboutRu)
        assertEquals("https://site-ru.example", shadowOf(act).nextStartedActivity.data.toString())
    }
}
