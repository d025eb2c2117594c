/*
 * Drives Player.FM through the player screen, the notification service, the media session and
 * audio focus. Each case launches the main screen and opens a station by its grid index.
 * Clock-driven steps idle the main looper, and reflection reads private session fields where
 * Robolectric offers no public hook.
 */
package team.ggc.kanzitdinov.radioapp

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.media.session.MediaSession
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.yandex.metrica.YandexMetrica
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import team.ggc.kanzitdinov.radioapp.data.Data
import team.ggc.kanzitdinov.radioapp.data.Store
import team.ggc.kanzitdinov.radioapp.notification.Notification
import team.ggc.kanzitdinov.radioapp.notification.NotificationService
import team.ggc.kanzitdinov.radioapp.player.Player
import team.ggc.kanzitdinov.radioapp.player.PlayerMedia
import team.ggc.kanzitdinov.radioapp.ui.App
import team.ggc.kanzitdinov.radioapp.ui.activities.PlayerActivity
import java.time.Duration

class PlayerTest : AppTest() {

    private fun PlayerActivity.title() = findViewById<Toolbar>(R.id.toolbar).title.toString()

    /**
     * Waits for the item, since the toolbar menu is filled after setup, then runs it as if tapped.
     */
    private fun PlayerActivity.menu(id: Int) {
        val menu = findViewById<Toolbar>(R.id.toolbar).menu
        waitFor { menu.findItem(id) != null }
        menu.performIdentifierAction(id, 0)
    }

    @Test
    fun tapPlaysStationOpensPlayerAndReportsIt() {
        val player = launch().open(1)
        assertTrue(Player.FM.isPlaying)
        assertEquals("Ретро FM", player.title())
        assertEquals("Ретро FM", Store.service.getLastRadio().name)
        // Opening a station also records a radio_open event with its name.
        assertEquals("radio_open" to mapOf("name" to "Ретро FM"), YandexMetrica.events.last())
    }

    @Test
    fun playerShowsStreamTitleAndSwitchesStations() {
        val main = launch()
        val player = main.open(4)
        // The title comes from the stream's metadata, so the check waits for it rather than
        // reading it at once.
        waitFor { player.findViewById<TextView>(R.id.radio_metadata).text == "Чайковский - Времена года" }

        // Классика FM sits at index 4 of 5, so next wraps to index 0 and previous wraps back to 4.
        player.findViewById<View>(R.id.next_radio_button).performClick()
        assertEquals("Радио Disney", player.title())
        // The new station shows this text before any stream title arrives.
        assertEquals("Прямой эфир", player.findViewById<TextView>(R.id.radio_metadata).text)
        player.findViewById<View>(R.id.previous_radio_button).performClick()
        assertEquals("Классика FM", player.title())

        val fab = player.findViewById<FloatingActionButton>(R.id.fab)
        fab.performClick()
        // The button toggles: one tap pauses and sets the play icon, and the next tap resumes and
        // sets the pause icon.
        assertFalse(Player.FM.isPlaying)
        assertEquals(R.drawable.ic_play, shadowOf(fab.drawable).createdFromResId)
        fab.performClick()
        assertTrue(Player.FM.isPlaying)
        assertEquals(R.drawable.ic_pause, shadowOf(fab.drawable).createdFromResId)
    }

    @Test
    fun tapOnSongCopiesIt() {
        val player = launch().open(2)
        val song = player.findViewById<TextView>(R.id.radio_metadata)
        waitFor { song.text == "Louis Armstrong - What a Wonderful World" }
        // Tapping the song puts its text on the clipboard and shows a toast.
        song.performClick()
        val clipboard = App.ctx.getSystemService(ClipboardManager::class.java)
        assertEquals(song.text, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(App.ctx.getString(R.string.clipboard_text_after), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sleepTimerPausesAtZeroAndCancels() {
        val player = launch().open(0)
        player.menu(R.id.action_timer)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Confirming without a choice sets 300 seconds, shown as 05:00. The idle lets the click's
        // work run first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Player.FM.alarmTimerActive)
        assertEquals("05:00", player.findViewById<TextView>(R.id.timer_text_view).text)

        // After 299 seconds, one second is left and playback goes on. The 300th tick pauses and
        // stops the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299))
        assertEquals("00:01", player.findViewById<TextView>(R.id.timer_text_view).text)
        assertTrue(Player.FM.isPlaying)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(Player.FM.isPlaying)
        assertFalse(Player.FM.alarmTimerActive)

        // Cancelling a running timer turns it off and collapses its layout to zero height.
        Player.FM.addSecondsToAlarmTimer(60)
        player.menu(R.id.action_timer_cancel)
        assertFalse(Player.FM.alarmTimerActive)
        assertEquals(0, player.findViewById<View>(R.id.alarm_layout).layoutParams.height)
    }

    @Test
    fun favouriteMovesStationToTop() {
        val main = launch()
        main.open(3).menu(R.id.add_to_favourite)
        // Рок FM, opened from index 3, moves to the top of the grid, and a dialog confirms it.
        assertEquals("Рок FM", main.grid()[0])
        assertEquals(App.ctx.getString(R.string.action_add_to_favourite_after), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun favouriteMovesPlayingStationAfterListReload() {
        launch().open(3)
        val main = launch() // Data reloads the list from Store: the playing station is a stored copy
        waitFor { main.grid().size == 5 }
        // Moves Рок FM from index 3 to 1, so the playing station's stored position no longer
        // matches the list. Favouriting still finds it by id and moves it to the top.
        Data.source.MoveRadioFromPosition(3, 1, true)
        main.findViewById<FloatingActionButton>(R.id.fab).performClick()
        Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get().menu(R.id.add_to_favourite)
        assertEquals("Рок FM", main.grid()[0])
    }

    @Test
    fun sessionFollowsNewPlayerAfterStop() {
        val main = launch()
        main.open(0)
        // Reads the session's private connector so it can be compared after a restart.
        val connector = PlayerMedia.Session.field("Connector") as MediaSessionConnector
        Player.FM.stopPlayer()
        main.open(2)
        // The same connector now holds the player built for the new open, not the released one.
        assertSame(connector, PlayerMedia.Session.field("Connector"))
        assertSame(Player.FM.player, connector.field("player"))
    }

    @Test
    fun backgroundControls() {
        val main = launch()
        main.open(0)
        // Opening a station asks for the notification service with STARTFOREGROUND. The service is
        // then built and started by hand from that intent.
        val started = shadowOf(App.ctx).nextStartedService
        assertEquals(Notification.Actions.STARTFOREGROUND.name, started.action)
        val service = Robolectric.buildService(NotificationService::class.java, started).create().startCommand(0, 1)
        assertEquals("Радио Disney", shadowOf(shadowOf(service.get()).lastForegroundNotification).contentTitle)

        // Each action is delivered as a new start command to the same service.
        fun action(name: Notification.Actions) = service.withIntent(Intent(App.ctx, NotificationService::class.java).setAction(name.name)).startCommand(0, 2)
        action(Notification.Actions.PLAYPAUSE)
        assertFalse(Player.FM.isPlaying)
        action(Notification.Actions.PLAYPAUSE)
        assertTrue(Player.FM.isPlaying)
        // NEXT moves from index 0 to 1, and PREV moves back again.
        action(Notification.Actions.NEXT)
        assertEquals("Ретро FM", Player.FM.radio.name)
        action(Notification.Actions.PREV)
        assertEquals("Радио Disney", Player.FM.radio.name)
        // Stopping the foreground also pauses playback.
        action(Notification.Actions.STOPFOREGROUND)
        assertFalse(Player.FM.isPlaying)
        assertTrue(shadowOf(service.get()).isForegroundStopped)

        // Robolectric joins no controller to a session: the buttons go to the session's callback.
        val connector = PlayerMedia.Session.field("Connector") as MediaSessionConnector
        val buttons = (connector.mediaSession.mediaSession as MediaSession).field("mCallback").field("mCallback") as MediaSession.Callback
        buttons.onPlay()
        assertTrue(Player.FM.isPlaying)
        buttons.onSkipToNext()
        assertEquals("Ретро FM", Player.FM.radio.name)

        App.ctx.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        // The noisy broadcast reaches the receiver that play registered, and playback pauses. The
        // check waits because the broadcast goes through the looper.
        waitFor { !Player.FM.isPlaying }

        Player.FM.play()
        // play requests focus, so the shadow audio manager now holds the request and its listener.
        val focus = shadowOf(App.ctx.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // A transient loss pauses, a gain resumes, and a duckable loss lowers the volume to 0.2.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(Player.FM.isPlaying)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(Player.FM.isPlaying)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0.2f, Player.FM.player!!.volume)
    }
}
