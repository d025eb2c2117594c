/*
 * Keeps one shared ad helper, deal. It starts Appodeal with banner and interstitial unless Billing
 * reports ads off, and it counts station opens. setAppoctivity must come before Init, since
 * reading an unset lateinit property throws.
 */
package team.ggc.kanzitdinov.radioapp.appodeal

import android.app.Activity
import com.appodeal.ads.Appodeal
import team.ggc.kanzitdinov.radioapp.billing.Billing

/**
 * Ad set-up, and the count of station opens that brings an interstitial every few opens.
 */
class Appo {

    companion object {
        const val APP_KEY = "YOUR_APPODEAL_APP_KEY"
        const val OPENS_PER_INTERSTITIAL = 3
        val deal = Appo()
    }

    private lateinit var activity: Activity
    private var numberOfInterstitialAdShows = 0
    private var shouldShowInterstitial = false

    fun setAppoctivity(activity: Activity) {
        this.activity = activity
    }

    fun Init() {
        if (!Billing.data.adsDisabled) {
            Appodeal.initialize(activity, APP_KEY, Appodeal.BANNER_BOTTOM or Appodeal.INTERSTITIAL)
        }
    }

    /**
     * Every third call (3, 6, 9) raises the flag. The flag stays raised until
     * newShouldShowInterstitialAd(false) lowers it, and the count itself never resets.
     */
    fun incrementNumberOfInterstitialAdShows() {
        numberOfInterstitialAdShows++
        if (numberOfInterstitialAdShows % OPENS_PER_INTERSTITIAL == 0) shouldShowInterstitial = true
    }

    fun shouldShowInterstitialAd() = shouldShowInterstitial

    fun newShouldShowInterstitialAd(value: Boolean) {
        shouldShowInterstitial = value
    }
}
