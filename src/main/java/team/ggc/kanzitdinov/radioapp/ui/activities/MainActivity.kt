/*
 * The main screen shows radio stations in a grid that can be reordered by dragging. onCreate runs
 * configureInitState. Within it, configureListView creates mAdapter, which the data callback, the
 * player listener, the search listener and the promotion response all refresh or swap. The
 * floating button mirrors the player's play state and opens PlayerActivity. Settings changes reach
 * this screen through a Store flag that onResume checks.
 */
package team.ggc.kanzitdinov.radioapp.ui.activities

import android.content.res.Configuration
import android.graphics.drawable.NinePatchDrawable
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.kittinunf.fuel.Fuel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.kaopiz.kprogresshud.KProgressHUD
import com.yarolegovich.lovelydialog.LovelyInfoDialog
import org.jetbrains.anko.startActivity
import team.ggc.kanzitdinov.radioapp.R
import team.ggc.kanzitdinov.radioapp.appodeal.Appo
import team.ggc.kanzitdinov.radioapp.data.Data
import team.ggc.kanzitdinov.radioapp.data.Store
import team.ggc.kanzitdinov.radioapp.data.models.Promotion
import team.ggc.kanzitdinov.radioapp.data.models.Radio
import team.ggc.kanzitdinov.radioapp.player.Player
import team.ggc.kanzitdinov.radioapp.rateapp.Rate
import team.ggc.kanzitdinov.radioapp.ui.App
import team.ggc.kanzitdinov.radioapp.ui.adapters.SimpleListAdapter

class MainActivity : AppCompatActivity() {
    /**
     * Holds the most recent progress overlay, or null if none has been shown yet.
     */
    private var mHUD: KProgressHUD? = null
    /**
     * Kept in a field so onDestroy can remove the same instance from Player.FM.
     */
    private lateinit var mPlayerListener: Player.OnActionsChanged
    /**
     * This is the inner adapter. The RecyclerView holds the drag-drop wrapper around it, so list
     * swaps and refreshes go through this reference.
     */
    private lateinit var mAdapter: SimpleListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        configureInitState()
    }

    private fun configureInitState() {
        fetchPromotions()
        configureUI()
        configureListView()
        configureDataFlow()
        configureFabButton()
        configurePlayerListener()
        configureAppodeal()
        configureRateApp()
        configureAdviceDialog()
    }

    /**
     * Chooses the list background from the dark-theme setting. onResume calls this again after
     * settings change.
     */
    private fun configureUI() {
        if (Store.service.isDarkThemeActivated) {
            findViewById<RecyclerView>(R.id.recycler_view).setBackgroundColor(resources.getColor(R.color.colorPrimary))
        } else {
            findViewById<RecyclerView>(R.id.recycler_view).setBackgroundColor(resources.getColor(R.color.bg_list))
        }
    }

    /**
     * Rebuilds the grid with a column count of 3, or 4 when icons are minimized, plus one in
     * landscape. For example, minimized icons in landscape give 5 columns. configureListView
     * repeats the same rule, so the two must be kept in step.
     */
    private fun configureRecyclerViewUpdated(){
        var minItemsCount = 3
        if (Store.service.isIconsMinimized()) {
            minItemsCount = 4
        }

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            minItemsCount += 1
        }

        findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(GridLayoutManager(this, minItemsCount, RecyclerView.VERTICAL, false))
    }

    /**
     * Rebinds every cell so the grid redraws after the player switches radio.
     */
    private fun configureCurrentlyPlayingRadio() {
        mAdapter.notifyDataSetChanged()
    }

    private fun configureListView() {
        val radios = Data.source.getRadios()

        // On a tap, the player is started on that station and an interstitial show is counted. A
        // radio_open event is then reported with the station name, and the activity moves to
        // PlayerActivity. Only the station named exactly "Радио Disney" also bumps its promotion
        // counter in Store.
        val callback = { radio: Radio ->
            Player.FM.Init()
            Player.FM.changeRadio(radio)

            Appo.deal.incrementNumberOfInterstitialAdShows()

            App.ctx.reportYaEvent("radio_open", mapOf("name" to radio.name))

            if (radio.name == "Радио Disney") {
                Store.service.incDisneyPromoteInteraction()
            }
            startActivity<PlayerActivity>()
        }

        mAdapter = SimpleListAdapter(radios, callback)
        // A drag starts only after a 300 ms long press, never on move. The dragged cell is drawn
        // at 80% opacity, 1.3 times its size and tilted 10 degrees.
        val rvDragDropMgr = RecyclerViewDragDropManager()
        rvDragDropMgr.setDraggingItemShadowDrawable(ContextCompat.getDrawable(this, R.drawable.material_shadow_z3) as NinePatchDrawable?)
        rvDragDropMgr.setInitiateOnLongPress(true)
        rvDragDropMgr.setInitiateOnMove(false)
        rvDragDropMgr.setLongPressTimeout(300)
        rvDragDropMgr.setDragStartItemAnimationDuration(250)
        rvDragDropMgr.setDraggingItemAlpha(0.8f)
        rvDragDropMgr.setDraggingItemScale(1.3f)
        rvDragDropMgr.setDraggingItemRotation(10.0f)

        // The view gets this wrapper, which handles dragging; mAdapter stays inside it as the data
        // source.
        val adapter = rvDragDropMgr.createWrappedAdapter(mAdapter)
        val animator = DraggableItemAnimator()

        var minItemsCount = 3

        if (Store.service.isIconsMinimized()) {
            minItemsCount = 4
        }

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            minItemsCount += 1
        }

        findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(GridLayoutManager(this, minItemsCount, RecyclerView.VERTICAL, false))
        findViewById<RecyclerView>(R.id.recycler_view).setAdapter(adapter)
        findViewById<RecyclerView>(R.id.recycler_view).setItemAnimator(animator)

        if (!supportsViewElevation()) {
            findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(ItemShadowDecorator(ContextCompat.getDrawable(this, R.drawable.material_shadow_z1) as NinePatchDrawable))
        }

        rvDragDropMgr.attachRecyclerView(findViewById<RecyclerView>(R.id.recycler_view))
    }

    private fun configureDataFlow() {
        // An empty station list is treated as still loading, so the spinner shows; any non-empty
        // list hides it. The adapter receives the current list in both cases.
        Data.source.Init(object : Data.OnDataChanged {
            override fun invoke() {
                if (Data.source.getRadios().isEmpty()) {
                    showHUD()
                } else {
                    hideHUD()
                }
                mAdapter.swap(Data.source.getRadios())
            }
        })
    }

    /**
     * Dismisses any earlier overlay first, so at most one spinner is on screen at a time.
     */
    private fun showHUD() {
        hideHUD()
        mHUD = KProgressHUD.create(this@MainActivity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.1f)
        mHUD?.show()
    }

    private fun hideHUD() {
        mHUD?.dismiss()
    }

    /**
     * If the player has not played yet, a tap starts Player.FM on its current radio and counts an
     * interstitial show. In every case the tap then opens PlayerActivity.
     */
    private fun configureFabButton() {
        updateFabAppearance()

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            if (!Player.FM.alreadyPlayed) {
                Player.FM.Init()
                Player.FM.changeRadio(Player.FM.radio)
                Appo.deal.incrementNumberOfInterstitialAdShows()
            }
            startActivity<PlayerActivity>()
        }
    }

    /**
     * Visibility and icon both come from Player.FM. The left padding of 12 px is set again on
     * every update.
     */
    private fun updateFabAppearance() {
        findViewById<FloatingActionButton>(R.id.fab).visibility = Player.FM.fabVisibility()
        findViewById<FloatingActionButton>(R.id.fab).setImageResource(Player.FM.fabPlayingState())
        findViewById<FloatingActionButton>(R.id.fab).setPadding(12, 0, 0, 0)
    }

    /**
     * Only a radio change, which refreshes the grid, and play or pause, which redraw the button,
     * do anything here. The other callbacks are left empty.
     */
    private fun configurePlayerListener() {
        mPlayerListener = object : Player.OnActionsChanged {
            override fun bitmapChanged() {}

            override fun radioChanged() {
                configureCurrentlyPlayingRadio()
            }

            override fun playPressed() {
                updateFabAppearance()
            }

            override fun pausePressed() {
                updateFabAppearance()
            }

            override fun metaDataChanged() {}
            override fun alarmSecondsDown() {}
        }
        Player.FM.addListener(mPlayerListener)
    }

    private fun configureAppodeal() {
        Appo.deal.setAppoctivity(this)
        Appo.deal.Init()
    }

    private fun configureRateApp() {
        Rate.MyApp.ShowIfNeeded(this)
    }

    private fun configureAdviceDialog() {
        // The tips dialog appears only when the library's launch count is exactly 5; any other
        // count shows nothing.
        if (Rate.MyApp.AppLaunchNumber(this) == 5) {
            LovelyInfoDialog(this)
                .setTopColorRes(R.color.colorGradient1)
                .setIcon(R.drawable.ic_done)
                .setMessage(getString(R.string.prefs_inside_advices_hint_info))
                .show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        val searchView = menu.findItem(R.id.action_search).actionView as SearchView

        menu.findItem(R.id.action_settings).setOnMenuItemClickListener {
            startActivity<SettingsActivity>()
            true
        }

        // Each text change replaces the shown list with Data.source.Filter of the new text.
        // Returning false on submit leaves SearchView's default submit handling in place.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                val result = Data.source.Filter(newText)
                mAdapter.swap(result)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        return true
    }


    override fun onDestroy() {
        // The listener is removed before super so Player.FM stops calling back into this destroyed
        // activity.
        Player.FM.removeListener(mPlayerListener)
        super.onDestroy()
    }

    override fun onResume() {
        // The flag is cleared before the UI is rebuilt, so each settings change causes one redraw.
        if (Store.service.wereSettingsChanged) {
            Store.service.wereSettingsChanged = false

            configureUI()
            configureRecyclerViewUpdated()
        }
        super.onResume()
    }

    private fun fetchPromotions() {
        // Requests the promotions endpoint under the configured server URL and parses the JSON as
        // a Promotion. Its isPromoteDisney string is stored through toBoolean, so only "true" in
        // any letter case counts as true. The grid refresh is posted to the main thread. A failed
        // request is ignored by the empty error branch.
        Fuel.get(getString(R.string.server_url) + "promotions").responseString { _, _, result ->
            result.fold({ json ->
                Store.service.setDisneyPromote(Gson().fromJson(json, Promotion::class.java).isPromoteDisney.toBoolean())
                runOnUiThread { mAdapter.notifyDataSetChanged() }
            }, {})
        }
    }

    private fun supportsViewElevation(): Boolean {
        return true
    }

}
