// Stand-in for the Appodeal ad SDK (com.appodeal.ads): an ad service, not rebuilt. It loads and
// shows no ads; it keeps each ad type it was asked to show in `shown`, and an interstitial that
// is shown reports shown, then closed, to the callbacks.
package com.appodeal.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

interface InterstitialCallbacks {
    fun onInterstitialLoaded(isPrecache: Boolean)
    fun onInterstitialFailedToLoad()
    fun onInterstitialShown()
    fun onInterstitialShowFailed()
    fun onInterstitialClicked()
    fun onInterstitialClosed()
    fun onInterstitialExpired()
}

object Appodeal {
    const val INTERSTITIAL = 3
    const val BANNER_BOTTOM = 8

    val shown = mutableListOf<Int>()
    private var callbacks: InterstitialCallbacks? = null

    @JvmStatic
    fun initialize(activity: Activity, appKey: String, adTypes: Int) {}

    @JvmStatic
    fun show(activity: Activity, adType: Int): Boolean {
        shown.add(adType)
        if (adType == INTERSTITIAL) Handler(Looper.getMainLooper()).post {
            callbacks?.onInterstitialShown()
            callbacks?.onInterstitialClosed()
        }
        return true
    }

    @JvmStatic
    fun hide(activity: Activity, adType: Int) {}

    @JvmStatic
    fun destroy(adTypes: Int) {}

    @JvmStatic
    fun setInterstitialCallbacks(callbacks: InterstitialCallbacks) {
        this.callbacks = callbacks
    }
}
