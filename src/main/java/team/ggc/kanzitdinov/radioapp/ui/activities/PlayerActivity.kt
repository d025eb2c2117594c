/*
 * Runs the radio player screen: every label, image and button state is read from the shared FM
 * player object and redrawn whenever it reports a change. onCreate initialises FM, draws the
 * screen once from its state, then registers a listener whose callbacks re-run the matching update
 * methods. The options menu wires alarm-timer setup and cancel plus a favourite action. Banner and
 * interstitial ads are shown only when Billing reports ads are not disabled. onDestroy removes the
 * listener again. The RelativeLayout.show extension hides the alarm row by collapsing its height.
 */
package team.ggc.kanzitdinov.radioapp.ui.activities

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.appodeal.ads.Appodeal
import com.appodeal.ads.InterstitialCallbacks
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.yarolegovich.lovelydialog.LovelyInfoDialog
import com.yarolegovich.lovelydialog.LovelyStandardDialog

import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.jetbrains.anko.runOnUiThread

import team.ggc.kanzitdinov.radioapp.R
import team.ggc.kanzitdinov.radioapp.appodeal.Appo
import team.ggc.kanzitdinov.radioapp.billing.Billing
import team.ggc.kanzitdinov.radioapp.data.Data
import team.ggc.kanzitdinov.radioapp.data.Store
import team.ggc.kanzitdinov.radioapp.player.Player
import team.ggc.kanzitdinov.radioapp.player.Player.Companion.FM
import team.ggc.kanzitdinov.radioapp.ui.App.Companion.ctx
import team.ggc.kanzitdinov.radioapp.ui.fragments.OneChoiceListDialog

class PlayerActivity : AppCompatActivity() {

    /**
     * Stays null until onCreateOptionsMenu runs; updateAlarmLayout checks it so timer ticks
     * arriving before the menu exists only update the text.
     */
    private var alarmTimerCancelMenuItem: MenuItem? = null
    private var alarmTimerMenuItem: MenuItem? = null

    /**
     * Assigned in onCreate and read in onDestroy to unregister the same instance from FM.
     */
    private lateinit var mPlayerListener: Player.OnActionsChanged

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Runs before the configure calls because they all read FM.radio, FM.meta and the play
        // state.
        FM.Init()

        configureToolbar()
        configureUI()
        configurePlayerListener()
        configureMetadataListener()
        configureAppodeal()
    }

    private fun configureToolbar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            // Hides the bottom banner before leaving so it does not stay over the previous screen.
            Appodeal.hide(this, Appodeal.BANNER_BOTTOM)
            onBackPressed()
        }
    }

    private fun configureUI() {
        findViewById<View>(R.id.player_superview).background = ContextCompat.getDrawable(this, R.drawable.player_bg)

        updateActionBarTitle()
        updateRadioMetaData()
        updateRadioImage()
        updateFabAppearance()
        setControlButtonsListeners()
        makeMahinationsWithDisneyImage()
    }

    private fun configurePlayerListener() {
        // Each callback maps a player event to the narrowest redraw it needs; bitmap changes are
        // ignored because the station image is loaded by URL in updateRadioImage.
        mPlayerListener = object : Player.OnActionsChanged {
            override fun radioChanged() {
                updateUIRadioChanged()
            }

            override fun metaDataChanged() {
                updateRadioMetaData()
            }

            override fun bitmapChanged() {
            }

            override fun playPressed() {
                updateFabAppearance()
            }

            override fun pausePressed() {
                updateFabAppearance()
            }

            override fun alarmSecondsDown() {
                updateAlarmLayout()
            }
        }
        // Registered after configureUI, so the first draw comes from current state and later draws
        // come from callbacks.
        FM.addListener(mPlayerListener)
    }

    private fun configureMetadataListener() {

        findViewById<TextView>(R.id.radio_metadata).setOnClickListener {
            val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the same FM.meta.show text the label displays, so the clipboard matches what
            // the user tapped.
            val clip = ClipData.newPlainText("metadata_to_clipboard", FM.meta.show)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, R.string.clipboard_text_after, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A station switch changes title, metadata, image, play state, timer display and the promotion
     * image, so every update step is re-run.
     */
    private fun updateUIRadioChanged() {
        updateActionBarTitle()
        updateRadioMetaData()
        updateRadioImage()
        updateFabAppearance()
        updateAlarmLayout()
        makeMahinationsWithDisneyImage()
    }

    private fun updateActionBarTitle() {
        supportActionBar?.title = FM.radio.name
    }

    private fun updateRadioMetaData() {
        findViewById<TextView>(R.id.radio_metadata).text = FM.meta.show
    }

    private fun updateRadioImage() {
        // The load uses the application context rather than this activity, so the request is not
        // tied to this activity's lifecycle.
        Glide
                .with(ctx)
                .load(FM.radio.imageUrl)
                .apply(RequestOptions.circleCropTransform())
                .into(findViewById<ImageView>(R.id.radio_image))
    }

    private fun updateFabAppearance() {
        // The icon resource is chosen by FM from its playing state.
        findViewById<FloatingActionButton>(R.id.fab).setImageResource(FM.fabPlayingState())
        // With ads disabled, the button gets new layout params pinned to the bottom-end corner
        // with equal margins, because no banner takes the bottom edge.
        if (Billing.data.adsDisabled) {
            val dps = 16f
            val r = resources
            // Converts 16 dp to pixels using screen density; at density 2.0 this gives 32 px, and
            // toInt truncates any fraction.
            val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.displayMetrics)
            val layoutParams = CoordinatorLayout.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(px.toInt(), px.toInt(), px.toInt(), px.toInt())
            layoutParams.gravity = Gravity.BOTTOM or Gravity.END
            findViewById<FloatingActionButton>(R.id.fab).layoutParams = layoutParams
        }
    }

    private fun updateAlarmLayout() {

        findViewById<TextView>(R.id.timer_text_view).text = FM.alarmSecondsLeftBeautified()

        // The cancel item and the alarm row are toggled only once the menu exists;
        // onCreateOptionsMenu calls this method again at its end to catch up.
        if (alarmTimerCancelMenuItem != null) {
            alarmTimerCancelMenuItem!!.isVisible = FM.alarmTimerActive
            findViewById<RelativeLayout>(R.id.alarm_layout).show(FM.alarmTimerActive)
        }
    }

    private fun setControlButtonsListeners() {

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            // A single button toggles playback by asking FM for its current state on each click.
            if (FM.isPlaying) {
                FM.pause()
            } else {
                FM.play()
            }
        }

        findViewById<View>(R.id.next_radio_button).setOnClickListener {
            FM.changeToNextRadio()
        }

        findViewById<View>(R.id.previous_radio_button).setOnClickListener {
            FM.changeToPrevRadio()
        }
    }

    private fun makeMahinationsWithDisneyImage() {
        // The promotion image and its dialog show only when the store flag is on and the current
        // station name matches exactly; otherwise the container is made invisible, which keeps its
        // layout space.
        if (Store.service.getDisneyPromote() && FM.radio.name == "Радио Disney") {

            findViewById<View>(R.id.disney_image_container).visibility = View.VISIBLE
            findViewById<View>(R.id.disney_image_container).setOnClickListener {
                ctx.reportYaEvent("disney_banner_click")
                LovelyStandardDialog(this)
                        .setTopColorRes(R.color.colorGradient1)
                        .setIcon(R.drawable.ic_giftcard)
                        .setMessage(
                                getString(R.string.disney_promote_text)
                        )
                        .setPositiveButton("Правила участия") {
                            val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://promo.example/privet-disney.pdf"))
                            startActivity(i)
                            ctx.reportYaEvent("disney_banner_click_rules")
                        }
                        .setNegativeButton("Отмена") {
                            ctx.reportYaEvent("disney_banner_click_cancel")
                        }
                        .show()
            }

        } else {
            // Runs on every station change, so the image is hidden again after leaving the
            // matching station.
            findViewById<View>(R.id.disney_image_container).visibility = View.INVISIBLE
        }
    }

    private fun configureAppodeal() {
        // Kept as a named Activity so the anonymous callbacks below refer to this screen rather
        // than to the callback object.
        val activity: Activity = this
        if (!Billing.data.adsDisabled) {
            Appodeal.show(activity, Appodeal.BANNER_BOTTOM)
            // If an interstitial is due, the banner is hidden first; the callbacks below show the
            // banner again once the interstitial closes or fails to load.
            if (Appo.deal.shouldShowInterstitialAd())
            {
                Appodeal.hide(activity, Appodeal.BANNER_BOTTOM)
                Appodeal.show(activity, Appodeal.INTERSTITIAL)
            }
            Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
                override fun onInterstitialShowFailed() {}
                override fun onInterstitialLoaded(b: Boolean) {}
                override fun onInterstitialClicked() {}
                override fun onInterstitialExpired() {}
                override fun onInterstitialShown() {
                    // Clears the pending interstitial so a shown interstitial does not repeat on
                    // the next entry.
                    Appo.deal.newShouldShowInterstitialAd(false)
                }

                override fun onInterstitialFailedToLoad() {
                    Appodeal.show(activity, Appodeal.BANNER_BOTTOM)
                }
                override fun onInterstitialClosed() {
                    Appodeal.show(activity, Appodeal.BANNER_BOTTOM)
                }
            })

            // When the screen is opened with the from_notification extra, the banner is shown
            // again after one second and posted to the UI thread.
            if (intent.getBooleanExtra("from_notification", false)) {
                Handler().postDelayed({
                    ctx.runOnUiThread { Appodeal.show(activity, Appodeal.BANNER_BOTTOM) }
                }, 1000)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_player, menu)

        alarmTimerCancelMenuItem = menu.findItem(R.id.action_timer_cancel)
        // Starts matching the player's current timer state, since the menu may be built while a
        // timer is already running.
        alarmTimerCancelMenuItem!!.isVisible = FM.alarmTimerActive
        alarmTimerCancelMenuItem!!.setOnMenuItemClickListener {
            FM.destroyAlarmTimer()
            true
        }

        alarmTimerMenuItem = menu.findItem(R.id.action_timer)
        alarmTimerMenuItem!!.setOnMenuItemClickListener {
            val fragment = OneChoiceListDialog()
            fragment.setAddButtonClickedListener { result ->
                var duration: Int
                val options = resources.getStringArray(R.array.minutes_for_alarm)
                val optionsOfDurationToString = options.toList()[result]
                // minutes
                duration = optionsOfDurationToString.split(" ")[0].toInt()
                duration *= 60
                if (duration > 0) {
                    FM.addSecondsToAlarmTimer(duration)
                }
            }
            fragment.show(supportFragmentManager, "timeDurationPicker")
            true
        }

        val addToFavourite = menu.findItem(R.id.add_to_favourite)
        addToFavourite.setOnMenuItemClickListener {
            // Moves the current station from its list position to index 0, so it heads the station
            // list.
            Data.source.MoveRadioFromPosition(FM.radio.position, 0, true)
            LovelyInfoDialog(this)
                    .setTopColorRes(R.color.colorGradient1)
                    .setIcon(R.drawable.ic_done)
                    .setMessage(R.string.action_add_to_favourite_after.toRString())
                    .show()
            true
        }

        updateAlarmLayout()

        return true
    }

    /**
     * Lets a string resource id be turned into text inline, here in the favourite dialog message.
     */
    private fun Int.toRString() : String {
        return resources.getString(this)
    }

    override fun onDestroy() {
        // Unregisters the listener added in configurePlayerListener, so player callbacks stop
        // reaching this screen's views after it is destroyed.
        FM.removeListener(mPlayerListener)
        Appodeal.destroy(0)
        super.onDestroy()
    }
}

/**
 * Hides or shows the row by changing its height and keeping the width at match_parent: true sets
 * wrap_content, false sets height 0 so it takes no space.
 */
fun RelativeLayout.show(toShow: Boolean) {
    val params = layoutParams
    val ctw = ViewGroup.LayoutParams.MATCH_PARENT
    val cth = ViewGroup.LayoutParams.WRAP_CONTENT

    when (toShow) {
        true -> {
            params.width = ctw
            params.height = cth
        }
        false -> {
            params.width = ctw
            params.height = 0
        }
    }

    // Reassigning the params object makes the view apply the changed size on its next layout pass.
    layoutParams = params
}
