/*
 * Exercises the settings screen through its preference fragment. Each click idles the main looper
 * so dialogs and saved values settle, and one SettingsActivity is built lazily and reused within a
 * case. The checks cover buffer size, the theme and icon size seen on the main screen after it
 * resumes, outside intents, and the ads purchase.
 */
package team.ggc.kanzitdinov.radioapp

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.appodeal.ads.Appodeal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import team.ggc.kanzitdinov.radioapp.billing.Billing
import team.ggc.kanzitdinov.radioapp.data.Store
import team.ggc.kanzitdinov.radioapp.ui.App
import team.ggc.kanzitdinov.radioapp.ui.activities.MainActivity
import team.ggc.kanzitdinov.radioapp.ui.activities.SettingsActivity
import team.ggc.kanzitdinov.radioapp.ui.fragments.SettingsFragment

class SettingsTest : AppTest() {
    private lateinit var settings: SettingsActivity

    private fun prefs(): SettingsFragment {
        // Built on first use only. Idling first lets the fragment transaction finish before the
        // lookup.
        if (!::settings.isInitialized) settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return settings.supportFragmentManager.findFragmentById(R.id.prefs_container) as SettingsFragment
    }

    private fun click(key: String) {
        // Idles after the click so the dialog, or the activity the click starts, is recorded
        // before any assertion.
        prefs().findPreference(key).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun color(id: Int) = App.ctx.getColor(id)

    @Test
    fun bufferSizeIsSavedAndShown() {
        // Five seconds is the stored size before any change.
        assertEquals("Размер буфера: 5 сек.", prefs().findPreference("buffer_size").title)
        click("buffer_size")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Item 3 stands for 10 seconds, as the stored value shows.
        shadowOf(dialog).clickOnItem(3)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(10, Store.service.getBufferSize())
        assertEquals("Размер буфера: 10 сек.", prefs().findPreference("buffer_size").title)

        // Opened again, the dialog marks the stored size, so OK keeps it.
        click("buffer_size")
        val again = ShadowAlertDialog.getLatestAlertDialog()
        // On reopening, the stored 10 is marked as item 3.
        assertEquals(3, again.listView.checkedItemPosition)
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(10, Store.service.getBufferSize())

        // Turned while open, the screen is made again without the dialog, whose listeners are gone.
        val turned = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        settings = turned.get()
        click("buffer_size")
        // Recreating the screen with the dialog open leaves the latest dialog not showing.
        turned.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun darkThemeAndSmallIconsApplyOnReturn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits for the five stations so the main screen is fully loaded before the settings
        // change.
        waitFor { main.get().grid().size == 5 }
        click("dark_theme")
        // The dark theme recolours the settings screen at once.
        assertEquals(color(R.color.colorPrimary), (settings.findViewById<View>(R.id.prefs_container).background as ColorDrawable).color)
        click("icons_minimized")

        // Pause and resume make the main screen reread the settings.
        main.pause().resume()
        val list = main.get().findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(color(R.color.colorPrimary), (list.background as ColorDrawable).color)
        // Small icons give four columns of 100dp images with white names.
        assertEquals(4, (list.layoutManager as GridLayoutManager).spanCount)
        // Lays out the grid so its child views exist before they are read.
        main.get().grid()
        assertEquals(App.ctx.DPtoPX(100f), list.getChildAt(0).findViewById<ImageView>(R.id.radio_image).layoutParams.height)
        assertEquals(color(R.color.white_color), list.getChildAt(1).findViewById<TextView>(R.id.radio_name).currentTextColor)
    }

    @Test
    fun shareMailReviewAndAdvice() {
        click("share_app")
        val share = shadowOf(settings).nextStartedActivity
        // Share and mail go through a chooser that wraps the real intent in EXTRA_INTENT. The
        // review opens the store's details page directly.
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        click("email_developers")
        val mail = shadowOf(settings).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:" + App.ctx.getString(R.string.email_address), mail.dataString)
        click("leave_a_review")
        assertEquals("market://details?id=" + App.ctx.packageName, shadowOf(settings).nextStartedActivity.dataString)
        click("advices_hint")
        // The advice item shows the same hint as the fifth-launch dialog.
        assertEquals(App.ctx.getString(R.string.prefs_inside_advices_hint_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun removeAdsPurchaseTurnsAdsOff() {
        val ads = prefs().findPreference("ads_content")
        // Until the store answers, the item shows the loading title and stays tappable.
        assertEquals(App.ctx.getString(R.string.billing_data_loading), ads.title)
        assertTrue(ads.isEnabled)

        // Calls the purchase callback directly, which stores adsDisabled. updateFragment then
        // disables the item.
        settings.onProductPurchased(Billing.PRODUCT_ID_ADS_REMOVAL, null)
        assertTrue(Store.service.getAdsDisabled())
        settings.updateFragment()
        assertFalse(prefs().findPreference("ads_content").isEnabled)

        // Clears the ad record so any ad from the next open would show up in it; none does.
        Appodeal.shown.clear()
        val player = launch().open(0)
        assertEquals(emptyList<Int>(), Appodeal.shown)
        val fab = player.findViewById<View>(R.id.fab).layoutParams as CoordinatorLayout.LayoutParams
        // The player's button keeps bottom-end gravity with ads off.
        assertEquals(Gravity.BOTTOM or Gravity.END, fab.gravity)
    }
}
