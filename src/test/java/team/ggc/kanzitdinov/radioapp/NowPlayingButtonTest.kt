/*
 * Saves a last station before the first launch. It then checks that the main screen's button
 * starts that station, opens the player screen and swaps its icon with the play state.
 */
package team.ggc.kanzitdinov.radioapp

import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import team.ggc.kanzitdinov.radioapp.data.Store
import team.ggc.kanzitdinov.radioapp.data.models.Radio
import team.ggc.kanzitdinov.radioapp.player.Player
import team.ggc.kanzitdinov.radioapp.ui.App
import team.ggc.kanzitdinov.radioapp.ui.activities.PlayerActivity

/** Alone in its class: the player reads the last station once, when it is first used. */
class NowPlayingButtonTest : AppTest() {

    @Test
    fun buttonStartsLastStationAndFollowsPlayState() {
        // Saved before Player.FM is first touched, so its radio initializer reads this station.
        // The non-empty url makes fabVisibility return VISIBLE.
        Store.service.saveLastRadio(Radio(3, "Джаз FM", "", App.ctx.getString(R.string.server_url) + "stream/3", 2))
        val main = launch()
        val fab = main.findViewById<FloatingActionButton>(R.id.fab)
        assertEquals(View.VISIBLE, fab.visibility)
        assertEquals(R.drawable.ic_play, shadowOf(fab.drawable).createdFromResId)

        // One tap both starts PlayerActivity and starts playback.
        fab.performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(Player.FM.isPlaying)
        assertEquals("Джаз FM", Player.FM.radio.name)
        assertEquals(R.drawable.ic_pause, shadowOf(fab.drawable).createdFromResId)

        // Pausing through Player, not through the button, still flips the icon, so the button
        // follows pausePressed.
        Player.FM.pause()
        assertEquals(R.drawable.ic_play, shadowOf(fab.drawable).createdFromResId)
    }
}
