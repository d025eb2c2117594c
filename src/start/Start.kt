package team.ggc.kanzitdinov.radioapp

import androidx.appcompat.widget.Toolbar
import org.junit.Test

/**
 * The start: Robolectric, the app's host, makes App and then the manifest's LAUNCHER activity,
 * with the radio server stand-in on this machine; this prints what the main screen shows.
 * Run: mvn -q test -Dtest=Start
 */
class Start : AppTest() {

    @Test
    fun start() {
        val main = launch()
        waitFor { main.grid().isNotEmpty() }
        println(main.findViewById<Toolbar>(R.id.toolbar).title)
        main.grid().forEach { println("  $it") }
    }
}
