/*
 * Runs the station screen against the local RadioServer: loading with the server down, then up,
 * then down again; filtering by search; moving a station; and the Disney promotion badge and
 * banner. Each test opens the screen with launch, reads the shown names through grid and waits
 * with waitFor wherever the list or a view fills in later.
 */
package team.ggc.kanzitdinov.radioapp

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import radioserver.RadioServer
import team.ggc.kanzitdinov.radioapp.data.Data
import team.ggc.kanzitdinov.radioapp.data.Store
import team.ggc.kanzitdinov.radioapp.ui.adapters.SimpleListAdapter

class StationsTest : AppTest() {
    /**
     * The five names in the order the server sends them; only the first has no "FM" in it.
     */
    private val served = listOf("Радио Disney", "Ретро FM", "Джаз FM", "Рок FM", "Классика FM")

    @Test
    fun listComesFromServerThenFromCache() {
        RadioServer.stop()
        val offline = launch()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(emptyList<String>(), offline.grid())
        // A second empty list keeps one spinner up, not two.
        (Data.source.field("listener") as Data.OnDataChanged).invoke()
        // Counts every dialog still open, so a spinner left over from either empty list fails this
        // too.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })

        startServer()
        val online = launch()
        waitFor { online.grid() == served }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        RadioServer.stop()
        val cached = launch()
        // The server is down again, yet the full list shows, so it was kept from the online
        // launch.
        waitFor { cached.grid() == served }
    }

    @Test
    fun searchFiltersByName() {
        val main = launch()
        waitFor { main.grid().size == 5 }
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        waitFor { toolbar.menu.findItem(R.id.action_search) != null }
        val search = toolbar.menu.findItem(R.id.action_search).actionView as SearchView
        // Lower-case "fm" still matches "FM", so matching ignores case; the check follows at once,
        // with no wait.
        search.setQuery("fm", false)
        assertEquals(served.drop(1), main.grid())
        search.setQuery("", false)
        assertEquals(served, main.grid())
    }

    @Test
    fun movedStationKeepsItsPlace() {
        val main = launch()
        waitFor { main.grid().size == 5 }
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        // Moving position 0 to 2: Радио Disney leaves the front and Ретро FM and Джаз FM each
        // shift up one.
        WrapperAdapterUtils.findWrappedAdapter(list.adapter, SimpleListAdapter::class.java).onMoveItem(0, 2)
        val moved = listOf("Ретро FM", "Джаз FM", "Радио Disney", "Рок FM", "Классика FM")
        assertEquals(moved, main.grid())
        // The stored list holds the new order too.
        assertEquals(moved, Store.service.getRadios().map { it.name })

        // A new start reads the cache, then merges the fetched list into the user's order.
        var changes = 0
        Data.source.Init(object : Data.OnDataChanged {
            override fun invoke() { changes++ }
        })
        waitFor { changes == 2 }
        assertEquals(moved, Data.source.getRadios().map { it.name })
        // Positions are renumbered to follow the moved order.
        assertEquals(listOf(0, 1, 2, 3, 4), Data.source.getRadios().map { it.position })
    }

    @Test
    fun promotionBadgeAndBanner() {
        val main = launch()
        // A child index equals the row index only while the list is unscrolled.
        fun badge(index: Int) = main.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(index).findViewById<TextView>(R.id.badge).visibility
        waitFor { main.grid().size == 5 && badge(0) == View.VISIBLE }
        assertEquals(View.INVISIBLE, badge(1))

        val player = main.open(0)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.disney_image_container).visibility)

        // Opened twice: the badge is gone.
        main.open(0)
        main.grid()
        assertEquals(View.INVISIBLE, badge(0))

        Store.service.setDisneyPromote(false)
        // With the promotion off, the banner stays hidden even for the first station.
        assertEquals(View.INVISIBLE, main.open(0).findViewById<View>(R.id.disney_image_container).visibility)
        assertTrue(Store.service.getDisneyPromoteInteraction())
    }
}
