/*
 * Keeps the app running as a foreground service with an ongoing notification that opens the main
 * activity. Once playback has started at least once and a track title exists, the notification
 * also shows that track and a play/pause button. The button sends the toggle action back to this
 * service, and onStartCommand then flips the player. The service subscribes to player changes in
 * onCreate, rebuilds the notification on each one and unsubscribes in onDestroy.
 */
package su.seltenix.control

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * Foreground-сервис с постоянным уведомлением и управлением плеером.
 *
 * Канал уведомления создаём только на Oreo+.
 */
class LinkService : Service() {

    /**
     * Calling startForeground again with the same id replaces the shown notification, so each
     * player change brings the title and button up to date.
     */
    private val playerListener: () -> Unit = {
        try {
            startForeground(NOTIF_ID, buildNotification())
        } catch (_: Exception) {
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startInForeground()
        WolfPlayer.addListener(playerListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The toggle action comes from the notification button built below; any other intent only
        // refreshes the notification.
        if (intent?.action == ACTION_PLAYER_TOGGLE) {
            WolfPlayer.playPause()
        }
        startInForeground()
        // Система перезапустит сервис после убийства процесса.
        return START_STICKY
    }

    override fun onDestroy() {
        WolfPlayer.removeListener(playerListener)
        super.onDestroy()
    }

    private fun startInForeground() {
        try {
            startForeground(NOTIF_ID, buildNotification())
        } catch (_: Exception) {
            // Без уведомления сервис продолжает работать.
        }
    }

    private fun buildNotification(): Notification {
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Creating a channel that already exists does not add a second one, so this runs on every
        // rebuild.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            val ch = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notif_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.notif_channel_desc)
                setShowBadge(false)
            }
            nm.createNotificationChannel(ch)
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }

        builder
            .setSmallIcon(R.drawable.ic_gear)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .setOngoing(true)
            .setContentIntent(openIntent)

        // Плеер показываем только после первого запуска воспроизведения.
        if (WolfPlayer.everStarted) {
            var title = WolfPlayer.currentTitle()
            if (title.isNotBlank()) {
                builder.setContentTitle("wolfiivese")
                // When paused, the title is wrapped in the paused string, and the button below
                // shows play instead of pause.
                if (!WolfPlayer.isPlaying) {
                    title = getString(R.string.notif_track_paused, title)
                }
                builder.setContentText(title)
                val icon = if (WolfPlayer.isPlaying) {
                    android.R.drawable.ic_media_pause
                } else {
                    android.R.drawable.ic_media_play
                }
                val label = getString(
                    if (WolfPlayer.isPlaying) R.string.notif_pause else R.string.notif_play
                )
                // This PendingIntent targets the service with its own request code;
                // FLAG_UPDATE_CURRENT keeps one intent across rebuilds.
                val togglePi = PendingIntent.getService(
                    this, 1,
                    Intent(this, LinkService::class.java).setAction(ACTION_PLAYER_TOGGLE),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                builder.addAction(icon, label, togglePi)
            }
        }

        return builder.build()
    }

    companion object {
        private const val CHANNEL_ID = "link"
        private const val NOTIF_ID = 1001

        const val ACTION_PLAYER_TOGGLE = "su.seltenix.control.PLAYER_TOGGLE"
    }
}
