/*
 * Keeps one process-wide MediaPlayer for a single bundled track. init must supply a context before
 * play can create the player. play creates the player on first use, starts it and notifies
 * listeners. On completion, the track-end listeners run before the general ones. Because the state
 * lives in the object, every screen shares the same player.
 */
package su.seltenix.control

import android.content.Context
import android.media.MediaPlayer
import java.util.concurrent.CopyOnWriteArrayList

/** Плеер трека wolfiivese (res/raw/quiero_tu_calor) для всего приложения. */
object WolfPlayer {
    private const val TITLE = "wolfiivese — Quiero tu calor"

    private var app: Context? = null
    private var player: MediaPlayer? = null
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val trackEndListeners = CopyOnWriteArrayList<() -> Unit>()

    /** true — трек хоть раз запускался (LinkService показывает плеер в уведомлении). */
    @Volatile var everStarted: Boolean = false
        private set

    /**
     * Returns false instead of throwing when the player is in a state where isPlaying is illegal.
     */
    val isPlaying: Boolean get() = try { player?.isPlaying == true } catch (_: IllegalStateException) { false }

    fun init(context: Context) { app = context.applicationContext }

    fun currentTitle(): String = if (everStarted) TITLE else ""

    fun play() {
        // Without init, or if creation fails, play returns silently and no listener is notified.
        val p = player ?: MediaPlayer.create(app ?: return, R.raw.quiero_tu_calor)?.also { mp ->
            mp.setOnCompletionListener { trackEndListeners.forEach { it() }; changed() }
            player = mp
        } ?: return
        p.start()
        everStarted = true
        changed()
    }

    fun pause() {
        if (isPlaying) player?.pause()
        changed()
    }

    fun playPause() = if (isPlaying) pause() else play()

    /** С начала трека (кнопки «назад»/«вперёд»: трек один). */
    fun restart() {
        player?.seekTo(0)
        play()
    }

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    fun addTrackEndListener(l: () -> Unit) { trackEndListeners.add(l) }
    fun removeTrackEndListener(l: () -> Unit) { trackEndListeners.remove(l) }

    private fun changed() = listeners.forEach { it() }
}
