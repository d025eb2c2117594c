/*
 * Keeps this app's audio-focus handling on Android in one shared instance, Focus, so the player
 * pauses, lowers its volume or resumes when other apps take or return audio focus. Init must run
 * first: it gets the AudioManager from the App context and builds the media attributes, the focus
 * listener and the focus request. Request and Abandon then reuse that same request object to ask
 * for focus and give it back.
 */
package team.ggc.kanzitdinov.radioapp.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

import team.ggc.kanzitdinov.radioapp.ui.App

class PlayerAudio() {

    private var audioManager: AudioManager? = null
    private lateinit var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener
    private lateinit var focusRequest: AudioFocusRequest
    private lateinit var playbackAttributes: AudioAttributes

    companion object {
        /**
         * Single shared instance, so Request and Abandon act on the same focus request that Init
         * built.
         */
        val Focus = PlayerAudio()
    }


    fun Init() {
        audioManager = (App.ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        playbackAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        // Turns each focus change into a call on Player.FM; focus codes not listed here are
        // ignored.
        audioFocusChangeListener = object : AudioManager.OnAudioFocusChangeListener {
            override fun onAudioFocusChange(focusChange: Int) {
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        Player.FM.pause()
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        Player.FM.pause(false)
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                        Player.FM.lowerPlayerVolume()
                    }
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        Player.FM.play(true)
                    }
                }
            }
        }
        focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(playbackAttributes)
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener(audioFocusChangeListener)
            .build()
    }

    fun Request() {
        // audioManager stays null until Init runs, so before Init this does nothing instead of
        // reading the unset lateinit focusRequest.
        audioManager?.let {
            it.requestAudioFocus(
                focusRequest
            )
        }
    }

    fun Abandon() {
        audioManager?.let {
            it.abandonAudioFocusRequest(
                focusRequest
            )
        }
    }


}
