/*
 * Wraps the RateThisApp library behind one shared instance, MyApp. Init registers a launch with
 * the library and sets the dialog's text from string resources. Later calls either show the rating
 * dialog when the library decides it is due, or read the library's stored launch count. Init reads
 * App.ctx, so it can only run after App.onCreate has assigned it.
 */
package team.ggc.kanzitdinov.radioapp.rateapp

import android.content.Context
import com.kobakei.ratethisapp.RateThisApp
import team.ggc.kanzitdinov.radioapp.R
import team.ggc.kanzitdinov.radioapp.ui.App

class Rate {
    companion object {
        val MyApp = Rate()
    }

    fun Init() {
        RateThisApp.onCreate(App.ctx)
        val config = RateThisApp.Config(7, 7)
        config.setTitle(R.string.rate_app_title)
        config.setMessage(R.string.rate_app_message)
        config.setYesButtonText(R.string.rate_app_yes_button)
        config.setNoButtonText(R.string.rate_app_no_button)
        config.setCancelButtonText(R.string.rate_app_cancel_button)
        RateThisApp.init(config)
    }

    fun ShowIfNeeded(ctx: Context) {
        RateThisApp.showRateDialogIfNeeded(ctx)
    }

    fun AppLaunchNumber(ctx: Context): Int {
        return RateThisApp.getLaunchCount(ctx)
    }
}
