/*
 * Checks ad placement and launch-time dialogs against the recorded Appodeal.shown list and the
 * RateThisApp preferences, launching the main screen anew for each case.
 */
package team.ggc.kanzitdinov.radioapp

import com.appodeal.ads.Appodeal
import com.kobakei.ratethisapp.RateThisApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import team.ggc.kanzitdinov.radioapp.appodeal.Appo
import team.ggc.kanzitdinov.radioapp.ui.App

class AdsTest : AppTest() {

    @Test
    fun bannerOnPlayerAndInterstitialEveryThirdOpen() {
        val main = launch()
        main.open(0)
        assertEquals(listOf(Appodeal.BANNER_BOTTOM), Appodeal.shown)
        main.open(1)
        main.open(2)
        // Waits on the main looper until five ads are recorded, because the last ones follow the
        // third open rather than arriving at once.
        waitFor { Appodeal.shown.size == 5 }
        // The third open swaps the banner for an interstitial, and the banner comes back once it closes.
        assertEquals(Appodeal.INTERSTITIAL, Appodeal.shown[3])
        assertEquals(Appodeal.BANNER_BOTTOM, Appodeal.shown[4])
        // Showing the interstitial lowers the flag again.
        assertFalse(Appo.deal.shouldShowInterstitialAd())
    }

    @Test
    fun adviceOnFifthLaunchAndRatingAfterSevenDaysAndLaunches() {
        val prefs = App.ctx.getSharedPreferences(RateThisApp.PREFS, 0)
        // A stored launch count of 5 brings up the advice dialog.
        prefs.edit().putInt(RateThisApp.KEY_LAUNCH_TIMES, 5).commit()
        launch()
        assertEquals(App.ctx.getString(R.string.prefs_inside_advices_hint_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        val day = 24 * 60 * 60 * 1000L
        prefs.edit().putInt(RateThisApp.KEY_LAUNCH_TIMES, 7).putLong(RateThisApp.KEY_INSTALL_DATE, System.currentTimeMillis() - 6 * day).commit()
        ShadowAlertDialog.reset()
        launch()
        // Seven launches with the install date six days back still show no dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        prefs.edit().putLong(RateThisApp.KEY_INSTALL_DATE, System.currentTimeMillis() - 7 * day).commit()
        launch()
        // Moving the install date back a seventh day brings up the rating dialog.
        assertEquals(App.ctx.getString(R.string.rate_app_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}
