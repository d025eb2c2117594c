/*
 * Launches the app and checks that the first screen is MainActivity, that its toolbar shows the
 * app name and that its grid fills with five stations, Радио Disney first.
 */
package team.ggc.kanzitdinov.radioapp

import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Test
import team.ggc.kanzitdinov.radioapp.ui.App
import team.ggc.kanzitdinov.radioapp.ui.activities.MainActivity

class StartTest : AppTest() {

    @Test
    fun appAndMainScreenStart() {
        val activity = launch()
        assert(activity is MainActivity)
        assertEquals(App.ctx.getString(R.string.app_name), activity.findViewById<Toolbar>(R.id.toolbar).title)
        waitFor { activity.grid().size == 5 }
        assertEquals("Радио Disney", activity.grid()[0])
    }
}
