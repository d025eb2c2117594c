/*
 * Runs the foreground media notification for the radio player and turns taps on its buttons back
 * into player calls. Notification sends it STARTFOREGROUND and UPDATENOTIFICATION intents, the
 * buttons send PREV, PLAYPAUSE, NEXT and STOPFOREGROUND intents back to this same service, and
 * onStartCommand dispatches on the action string. Each show or update rebuilds the builder from
 * Player.FM's current station, metadata and artwork, so no content is carried between calls.
 */
package team.ggc.kanzitdinov.radioapp.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import team.ggc.kanzitdinov.radioapp.R
import team.ggc.kanzitdinov.radioapp.player.Player
import team.ggc.kanzitdinov.radioapp.player.PlayerMedia
import team.ggc.kanzitdinov.radioapp.ui.App
import team.ggc.kanzitdinov.radioapp.ui.activities.PlayerActivity

class NotificationService : Service() {
    private lateinit var notification: NotificationCompat.Builder

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Makes a new builder on every call; the four service PendingIntents share request code 0 but
     * differ by action, so the system keeps them as separate intents instead of merging them.
     */
    private fun forceCreateNotification() {
        val ctx = this

        val showIntent = Intent(ctx, PlayerActivity::class.java)
        showIntent.putExtra("from_notification", true)
        // TaskStackBuilder places the activity's declared parent beneath it, so pressing Back
        // after a notification tap leads to that parent rather than out of the app.
        val showPendingIntent = TaskStackBuilder.create(ctx).run {
            addNextIntentWithParentStack(showIntent)
            getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        val prevIntent = Intent(ctx, NotificationService::class.java).apply {
                action = Notification.Actions.PREV.name
            }

        val prevPendingIntent =
            PendingIntent.getService(ctx, 0, prevIntent, PendingIntent.FLAG_IMMUTABLE)

        val fabIntent = Intent(ctx, NotificationService::class.java).apply {
                action = Notification.Actions.PLAYPAUSE.name
            }

        val fabPendingIntent =
            PendingIntent.getService(ctx, 0, fabIntent, PendingIntent.FLAG_IMMUTABLE)

        val nextIntent = Intent(ctx, NotificationService::class.java).apply {
                action = Notification.Actions.NEXT.name
            }

        val nextPendingIntent =
            PendingIntent.getService(ctx, 0, nextIntent, PendingIntent.FLAG_IMMUTABLE)

        val closeIntent = Intent(ctx, NotificationService::class.java).apply {
                action = Notification.Actions.STOPFOREGROUND.name
            }

        val closePendingIntent =
            PendingIntent.getService(ctx, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE)

        // Actions are indexed in the order they are added, so setShowActionsInCompactView(0, 1, 2)
        // shows Previous, PlayPause and Next in the collapsed view and Close only when expanded;
        // the PlayPause icon is read from Player.FM.fabPlayingState() at build time.
        notification =  NotificationCompat.Builder(ctx, Notification.CHANNEL_ID)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon(R.drawable.ic_radio)
            .setContentIntent(showPendingIntent)
            .addAction(R.drawable.ic_fast_rewind, "Previous", prevPendingIntent)
            .addAction(
                Player.FM.fabPlayingState(),
                "PlayPause",
                fabPendingIntent
            )
            .addAction(R.drawable.ic_fast_forward, "Next", nextPendingIntent)
            .addAction(R.drawable.ic_close_notification, "Close", closePendingIntent)
            .setContentTitle(Player.FM.radio.name)
            .setContentText(Player.FM.meta.show)
            .setLargeIcon(Player.FM.bitmap)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2)
                    .setMediaSession(
                        PlayerMedia.Session.Token()
                    )
            )
            .setOngoing(false)
            .setOnlyAlertOnce(true)
            .setSound(null)
    }

    private fun showNotification() {
        forceCreateNotification()
        val name = getString(R.string.notification_channel_name)
        val descriptionText = getString(R.string.notification_channel_desc)
        val importance = NotificationManager.IMPORTANCE_LOW
        // Creating a channel with an existing ID does not add a second one, so each
        // STARTFOREGROUND re-registers the same channel, which must exist before the notification
        // is posted.
        val channel = NotificationChannel(Notification.CHANNEL_ID, name, importance).apply {
            description = descriptionText
        }
        // Register the channel with the system
        val notificationManager: NotificationManager =
            getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
        // Uses the same ID that updateNotification later notifies with, so updates replace this
        // foreground notification.
        startForeground(Notification.FOREGROUND_SERVICE, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    }

    private fun updateNotification() {
        forceCreateNotification()
        notification
            .setContentTitle(Player.FM.radio.name)
            .setContentText(Player.FM.meta.show)
            .setLargeIcon(Player.FM.bitmap)

        // Without POST_NOTIFICATIONS granted, the refreshed notification is built but never
        // posted.
        if (ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        with(NotificationManagerCompat.from(App.ctx)) {

            notify(Notification.FOREGROUND_SERVICE, notification.build())
        }
    }

    private fun stopNotification() {
        // Pauses first, then clears every notification this app posted and leaves the foreground
        // state.
        Player.FM.pauseFromNotification()
        NotificationManagerCompat.from(App.ctx).cancelAll()
        stopForeground(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as delivered when START_STICKY restarts the service, matches no branch
        // and does nothing.
        when (intent?.action) {
            Notification.Actions.STARTFOREGROUND.name -> {
                showNotification()
            }

            Notification.Actions.STOPFOREGROUND.name -> {
                stopNotification()
            }

            Notification.Actions.UPDATENOTIFICATION.name -> {
                updateNotification()
            }

            // These player actions do not touch the notification here; it refreshes only if
            // Player.FM reports the change to listeners such as the one Notification.Init adds.
            Notification.Actions.NEXT.name -> {
                Player.FM.changeToNextRadio()
            }

            Notification.Actions.PLAYPAUSE.name -> {
                if (Player.FM.isPlaying) {
                    Player.FM.pause()
                } else {
                    Player.FM.play()
                }
            }

            Notification.Actions.PREV.name -> {
                Player.FM.changeToPrevRadio()
            }
        }

        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e("onDestroy", "DO IT BLYAT !!! ")
        Notification.Show.cancel()
        stopForeground(true)
        stopSelf()
    }

    /**
     * Runs when the user removes the app's task, e.g. by swiping it from recents, and tears down
     * the same way as onDestroy.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.e("onTaskRemoved", "DO IT BLYAT !!! ")
        Notification.Show.cancel()
        stopForeground(true)
        stopSelf()
    }
}
