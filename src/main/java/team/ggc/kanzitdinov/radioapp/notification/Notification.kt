/*
 * Connects the player to its notification: Init registers a Player.FM listener and starts
 * NotificationService in the foreground, and each later player change sends an update intent to
 * that service. Both intents carry an Actions constant's name, which NotificationService matches
 * in onStartCommand. cancel undoes Init by removing the listener and stopping the player;
 * NotificationService calls it on the shared Show instance when it is destroyed or its task is
 * removed.
 */
package team.ggc.kanzitdinov.radioapp.notification

import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.content.ContextCompat
import team.ggc.kanzitdinov.radioapp.R
import team.ggc.kanzitdinov.radioapp.player.Player
import team.ggc.kanzitdinov.radioapp.ui.App

class Notification {

    companion object {
        const val CHANNEL_ID = "Radio_Notification_Channel_Id"
        const val FOREGROUND_SERVICE = 101

        /**
         * Decoded once, when the companion object is first used, so App.ctx must already be set by
         * then.
         */
        val DEFAULT_BITMAP = BitmapFactory.decodeResource(
            App.ctx.resources,
            R.mipmap.ic_launcher_foreground
        )

        val Show = Notification()
    }

    /**
     * The constructor string is not kept as a property, so code that reads name gets the
     * constant's own name and an intent's action is e.g. "STARTFOREGROUND".
     */
    enum class Actions(name: String) {
        STARTFOREGROUND("team.ggc.kanzitdinov.radioapp.action.startforeground"),
        STOPFOREGROUND("team.ggc.kanzitdinov.radioapp.action.stopforeground"),
        UPDATENOTIFICATION("team.ggc.kanzitdinov.radioapp.action.updatenotification"),
        PREV("team.ggc.kanzitdinov.radioapp.action.prev"),
        PLAYPAUSE("team.ggc.kanzitdinov.radioapp.action.playpause"),
        NEXT("team.ggc.kanzitdinov.radioapp.action.next")
    }

    private var mPlayerListener: Player.OnActionsChanged? = null

    fun Init() {
        // Every callback except alarmSecondsDown asks the service to redraw the notification.
        mPlayerListener = object : Player.OnActionsChanged {
            override fun radioChanged() {
                update()
            }

            override fun alarmSecondsDown() {}

            override fun metaDataChanged() {
                update()
            }

            override fun bitmapChanged() {
                update()
            }

            override fun playPressed() {
                update()
            }

            override fun pausePressed() {
                update()
            }
        }
        Player.FM.addListener(mPlayerListener!!)
        // If the start fails, it is only logged and the listener stays registered.
        try {
            val intent = Intent(App.ctx, NotificationService::class.java).apply {
                action = Actions.STARTFOREGROUND.name
            }
            ContextCompat.startForegroundService(App.ctx, intent)
        } catch (e: IllegalStateException) {
            Log.e("start", "a huy tam plaval")
        }
    }

    fun cancel() {
        if(mPlayerListener != null) {
            Player.FM.removeListener(mPlayerListener!!)
        }

        Player.FM.stopPlayer()
    }

    private fun update() {
        try {
            val intent = Intent(App.ctx, NotificationService::class.java).apply {
                action = Actions.UPDATENOTIFICATION.name
            }
            App.ctx.startService(intent)
        } catch (e: IllegalStateException) {
            Log.e("update", "a huy tam plaval")
        }
    }
}
