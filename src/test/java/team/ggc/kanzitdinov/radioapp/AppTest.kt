package team.ggc.kanzitdinov.radioapp

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import radioserver.RadioServer
import team.ggc.kanzitdinov.radioapp.player.Player
import team.ggc.kanzitdinov.radioapp.ui.App
import team.ggc.kanzitdinov.radioapp.ui.activities.PlayerActivity
import java.net.URI
import java.time.Duration

/**
 * Runs the app in Robolectric as the manifest joins it, against the radio server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun startServer() = RadioServer.start(URI(App.ctx.getString(R.string.server_url)).port)

    @After
    fun stopPlayer() {
        Player.FM.destroyAlarmTimer()
        Player.FM.stopPlayer()
    }

    /** Runs the main looper, and its clock, until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        throw AssertionError("timed out")
    }

    /** The manifest's LAUNCHER activity, started. */
    fun launch(): Activity {
        val intent = App.ctx.packageManager.getLaunchIntentForPackage(App.ctx.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Taps the station at the index in the main screen's grid and opens the screen it starts. */
    fun Activity.open(index: Int): PlayerActivity {
        waitFor { grid().size > index }
        findViewById<RecyclerView>(R.id.recycler_view).getChildAt(index).performClick()
        return Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
    }

    /** A private field's value, read by reflection. */
    fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!

    /** The station names the grid shows. */
    fun Activity.grid(): List<String> {
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { list.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
            .map { it.findViewById<TextView>(R.id.radio_name).text.toString() }
    }
}
