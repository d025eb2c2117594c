/*
 * Ties the shared player, Player.FM, to an Android media session through ExoPlayer's
 * MediaSessionConnector, so system media controls and headset buttons can drive it. The connector
 * is created lazily on the first Init, and only once Player.FM reports its player as ready; later
 * Init calls just rebind the current player. SetActive, UpdateMetadata and Token all call Init
 * first when no connector exists yet. The same shared instance registers and unregisters a
 * receiver for the "audio becoming noisy" broadcast.
 */
package team.ggc.kanzitdinov.radioapp.player

import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

import team.ggc.kanzitdinov.radioapp.ui.App

class PlayerMedia {

    companion object {
        const val MEDIA_SESSION_TAG = "RadioMediaSession"
        val Session = PlayerMedia()
    }

    /**
     * Matches the broadcast the system sends when audio is about to switch from headphones to the
     * speaker.
     */
    private val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    private val myNoisyAudioStreamReceiver = BecomingNoisyReceiver()
    private lateinit var Connector: MediaSessionConnector

    fun Init() {
        // Once the connector exists, Init only points it at the current Player.FM.player, which
        // covers the case where that player object has changed.
        if (this::Connector.isInitialized) return Connector.setPlayer(Player.FM.player)
        // If the player is not ready, nothing is created and Connector stays unset, so the methods
        // below must cope with a missing connector.
        if (Player.FM.isPlayerInited()) {
            val compat = MediaSessionCompat(App.ctx, MEDIA_SESSION_TAG)
            Connector = MediaSessionConnector(compat)
            Connector.mediaSession.isActive = true
            Connector.setPlayer(Player.FM.player)
            // Advertises the prepare and play-from actions as a bitmask built with "or"; the
            // handlers below take no action, and onCommand returns false, so no custom command is
            // claimed.
            Connector.setPlaybackPreparer(object : MediaSessionConnector.PlaybackPreparer {
                override fun getSupportedPrepareActions(): Long {
                    return PlaybackStateCompat.ACTION_PREPARE or
                            PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
                            PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH or
                            PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
                            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                            PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH or
                            PlaybackStateCompat.ACTION_PLAY_FROM_URI
                }

                override fun onPrepare(playWhenReady: Boolean) {
                }

                override fun onCommand(
                    player: com.google.android.exoplayer2.Player,
                    command: String,
                    extras: Bundle?,
                    cb: ResultReceiver?
                ): Boolean {
                    return false
                }

                override fun onPrepareFromUri(
                    uri: Uri,
                    playWhenReady: Boolean,
                    extras: Bundle?
                ) {
                }

                override fun onPrepareFromMediaId(
                    mediaId: String,
                    playWhenReady: Boolean,
                    extras: Bundle?
                ) {
                }

                override fun onPrepareFromSearch(
                    query: String,
                    playWhenReady: Boolean,
                    extras: Bundle?
                ) {

                }

            })
            Connector.setQueueNavigator(object : MediaSessionConnector.QueueNavigator {
                override fun onTimelineChanged(player: com.google.android.exoplayer2.Player) {
                }

                override fun onSkipToQueueItem(player: com.google.android.exoplayer2.Player, id: Long) {
                }

                override fun getActiveQueueItemId(player: com.google.android.exoplayer2.Player?): Long {
                    // Always reports item id 0 as the active queue item.
                    return 0L
                }

                override fun onSkipToPrevious(player: com.google.android.exoplayer2.Player) {
                }

                override fun onSkipToNext(player: com.google.android.exoplayer2.Player) {
                }
                override fun getSupportedQueueNavigatorActions(player: com.google.android.exoplayer2.Player): Long {
                    // Advertises skip to next and previous so controllers show those buttons; the
                    // skips themselves come through the session callback below.
                    return PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM or
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                }

                override fun onCommand(
                    player: com.google.android.exoplayer2.Player,
                    command: String,
                    extras: Bundle?,
                    cb: ResultReceiver?
                ): Boolean {
                    return false
                }
            })
            // Setting a callback on the session replaces any callback set earlier, so play, pause,
            // stop and skip commands come here and are passed on to Player.FM.
            Connector.mediaSession.setCallback(object : MediaSessionCompat.Callback() {
                override fun onPause() {
                    Player.FM.pause()
                }

                override fun onPlay() {
                    Player.FM.play()
                }

                override fun onStop() {
                    Player.FM.stopPlayer()
                }

                override fun onSkipToNext() {
                    Player.FM.changeToNextRadio()
                }

                override fun onSkipToPrevious() {
                    Player.FM.changeToPrevRadio()
                }
            }
            )
        }
    }

    fun SetActive(active: Boolean) {
        if (!this::Connector.isInitialized) Init()
        // If Init could not create the connector because the player was not ready, reading
        // Connector throws here and the change is dropped without notice.
        try {
            Connector.mediaSession.isActive = active
        } catch (err: kotlin.UninitializedPropertyAccessException) {
        }
    }

    fun UpdateMetadata() {
        if (!this::Connector.isInitialized) Init()
        try {
            // Builds fresh metadata on each call: the station name as artist, the current show as
            // title, and Player.FM.bitmap as artwork.
            Connector.mediaSession.setMetadata(
                MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, Player.FM.radio.name)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, Player.FM.meta.show)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, Player.FM.bitmap)
                    .build()
            )
        } catch (err: kotlin.UninitializedPropertyAccessException) {
        }
    }

    fun Token(): MediaSessionCompat.Token {
        if (!this::Connector.isInitialized) Init()
        // There is no catch here, so if the player is still not ready, reading Connector throws
        // UninitializedPropertyAccessException to the caller.
        return Connector.mediaSession.sessionToken
    }

    fun RegisterNoisyReceiver() {
        try {
            // Registering receives the noisy-audio broadcast through myNoisyAudioStreamReceiver;
            // an IllegalArgumentException is swallowed.
            App.ctx.registerReceiver(myNoisyAudioStreamReceiver, intentFilter)
        } catch (err: IllegalArgumentException) {
        }
    }

    fun UnregisterNoisyReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; catching it lets this run twice, or before any registration, without
            // failing.
            App.ctx.unregisterReceiver(myNoisyAudioStreamReceiver)
        } catch (err: IllegalArgumentException) {
        }
    }
}
