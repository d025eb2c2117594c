/*
 * Wraps one ExoPlayer in the shared FM object. Init builds it with a buffer from Store, and
 * changeRadio points it at a station's stream. Play and pause flip playWhenReady while keeping
 * PlayerAudio.Focus and PlayerMedia.Session in step. Stream titles and Glide images update meta
 * and bitmap, refresh the session and reach every listener, and a main-looper Handler runs the
 * sleep countdown. Before Init, player calls are skipped by the null-safe operator.
 */
package team.ggc.kanzitdinov.radioapp.player

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import team.ggc.kanzitdinov.radioapp.R
import team.ggc.kanzitdinov.radioapp.data.Data
import team.ggc.kanzitdinov.radioapp.data.Store
import team.ggc.kanzitdinov.radioapp.data.models.MetaData
import team.ggc.kanzitdinov.radioapp.data.models.Radio
import team.ggc.kanzitdinov.radioapp.notification.Notification
import team.ggc.kanzitdinov.radioapp.ui.App

/**
 * The one player, FM: the station, its stream's ICY title and image, play state and the sleep
 * timer. Screens, the notification and the media session follow it through OnActionsChanged.
 */
class Player {

    companion object {
        val FM = Player()
    }

    interface OnActionsChanged {
        fun radioChanged()
        fun metaDataChanged()
        fun bitmapChanged()
        fun playPressed()
        fun pausePressed()
        fun alarmSecondsDown()
    }

    var player: ExoPlayer? = null
        private set
    /** The list's station with this id while Data holds it, so its position is current. */
    var radio: Radio = Store.service.getLastRadio()
        get() = Data.source.getRadios().firstOrNull { it.id == field.id } ?: field
        /**
         * Each read of radio copies the list through getRadios and matches by id, so a stored or
         * stale copy still resolves to the listed station. With no match, the stored field itself
         * is returned.
         */
        private set
    var meta = MetaData()
        private set
    var bitmap: Bitmap? = Notification.DEFAULT_BITMAP
        private set
    var isPlaying = false
        private set
    var alreadyPlayed = false
        private set
    var alarmTimerActive = false
        private set

    private var alarmSecondsLeft = 0
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<OnActionsChanged>()

    /**
     * Decrements once per second. Starting from 300, ticks 1 to 299 reschedule and report 299 down
     * to 1, and tick 300 reaches zero, clears the timer and pauses.
     */
    private val alarmTick = object : Runnable {
        override fun run() {
            alarmSecondsLeft--
            if (alarmSecondsLeft > 0) {
                handler.postDelayed(this, 1000)
                notify { it.alarmSecondsDown() }
            } else {
                destroyAlarmTimer()
                pause()
            }
        }
    }

    /**
     * Builds the player once, until stopPlayer releases it, and hands it to the media session.
     */
    fun Init() {
        // A second call does nothing while a player exists. After stopPlayer sets it to null, the
        // next Init builds a new one.
        if (player != null) return
        // Converts seconds to milliseconds, e.g. 5 gives 5000. maxOf keeps the minimum and maximum
        // at no less than the library defaults, while both start thresholds use bufferMs
        // unchanged.
        val bufferMs = Store.service.getBufferSize() * 1000
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(maxOf(bufferMs, DefaultLoadControl.DEFAULT_MIN_BUFFER_MS), maxOf(bufferMs, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS), bufferMs, bufferMs)
            .build()
        player = ExoPlayer.Builder(App.ctx).setLoadControl(loadControl).build().apply {
            addListener(object : com.google.android.exoplayer2.Player.Listener {
                override fun onMetadata(metadata: Metadata) {
                    for (i in 0 until metadata.length()) {
                        // Only IcyInfo entries with a title count. Each one replaces meta and
                        // notifies, so with several entries the last one wins.
                        val title = (metadata[i] as? IcyInfo)?.title ?: continue
                        meta = MetaData(title)
                        PlayerMedia.Session.UpdateMetadata()
                        notify { it.metaDataChanged() }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    // Any playback error just pauses, which also abandons focus and drops the
                    // noisy receiver.
                    pause()
                }
            })
        }
        // Runs after player is assigned, so the session can attach to the current instance.
        PlayerMedia.Session.Init()
        PlayerAudio.Focus.Init()
        Notification.Show.Init()
    }

    fun isPlayerInited() = player != null

    fun addListener(listener: OnActionsChanged) {
        listeners.add(listener)
    }

    fun removeListener(listener: OnActionsChanged) {
        listeners.remove(listener)
    }

    private fun notify(event: (OnActionsChanged) -> Unit) {
        // Iterates over a copy, so a listener may add or remove listeners inside its callback.
        listeners.toList().forEach(event)
    }

    fun changeRadio(radio: Radio) {
        this.radio = radio
        Store.service.saveLastRadio(radio)
        // Meta and bitmap reset before radioChanged fires, so listeners never show the previous
        // station's title or image. The image load starts after that, and playback starts last.
        meta = MetaData()
        bitmap = Notification.DEFAULT_BITMAP
        player?.setMediaItem(MediaItem.fromUri(radio.url))
        player?.prepare()
        PlayerMedia.Session.UpdateMetadata()
        notify { it.radioChanged() }
        loadBitmap()
        play()
    }

    private fun loadBitmap() {
        val url = radio.imageUrl
        Glide.with(App.ctx).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // Drops an image that arrives after the station has changed.
                if (url != radio.imageUrl) return
                bitmap = resource
                PlayerMedia.Session.UpdateMetadata()
                notify { it.bitmapChanged() }
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    fun changeToNextRadio() = changeToNeighbour(1)

    fun changeToPrevRadio() = changeToNeighbour(-1)

    private fun changeToNeighbour(step: Int) {
        val radios = Data.source.getRadios()
        if (radios.isEmpty()) return
        val index = radios.indexOfFirst { it.id == radio.id }
        // floorMod wraps both ways: with 5 stations, index 4 plus 1 gives 0 and index 0 minus 1
        // gives 4. A station missing from the list gives index -1, so next goes to 0 and previous
        // goes to 3.
        changeRadio(radios[Math.floorMod(index + step, radios.size)])
    }

    fun play(fromFocusGain: Boolean = false) {
        // A focus gain already holds focus, so only other callers request it. The noisy receiver
        // is registered only when moving from paused, and volume 1 undoes ducking.
        if (!fromFocusGain) PlayerAudio.Focus.Request()
        if (!isPlaying) PlayerMedia.Session.RegisterNoisyReceiver()
        PlayerMedia.Session.SetActive(true)
        player?.volume = 1f
        player?.playWhenReady = true
        isPlaying = true
        alreadyPlayed = true
        notify { it.playPressed() }
    }

    fun pause(abandonFocus: Boolean = true) {
        player?.playWhenReady = false
        isPlaying = false
        // Callers pass false to stay paused without giving up audio focus.
        if (abandonFocus) PlayerAudio.Focus.Abandon()
        PlayerMedia.Session.UnregisterNoisyReceiver()
        notify { it.pausePressed() }
    }

    fun pauseFromNotification() = pause()

    fun lowerPlayerVolume() {
        player?.volume = 0.2f
    }

    fun stopPlayer() {
        // Pausing first releases focus and the receiver while the player still exists. Afterwards
        // isPlayerInited is false.
        pause()
        player?.release()
        player = null
    }

    fun fabPlayingState() = if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play

    /**
     * The main screen's button shows once there is a station to play.
     */
    fun fabVisibility() = if (radio.url.isEmpty()) View.GONE else View.VISIBLE

    fun addSecondsToAlarmTimer(seconds: Int) {
        alarmSecondsLeft += seconds
        // While the timer is running, added seconds only extend the count, so one tick chain
        // exists at a time.
        if (!alarmTimerActive) {
            alarmTimerActive = true
            handler.postDelayed(alarmTick, 1000)
        }
        notify { it.alarmSecondsDown() }
    }

    fun destroyAlarmTimer() {
        handler.removeCallbacks(alarmTick)
        alarmTimerActive = false
        alarmSecondsLeft = 0
        notify { it.alarmSecondsDown() }
    }

    /**
     * Shows minutes and seconds with two digits each: 300 gives 05:00 and 61 gives 01:01.
     */
    fun alarmSecondsLeftBeautified() = String.format("%02d:%02d", alarmSecondsLeft / 60, alarmSecondsLeft % 60)
}
