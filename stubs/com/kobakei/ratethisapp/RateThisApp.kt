// Stand-in for the RateThisApp library (com.kobakei.ratethisapp), which the registry does not
// serve: counts launches and days since the first one, and asks for a rating once both reach
// the configured numbers.
package com.kobakei.ratethisapp

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri

object RateThisApp {
    const val PREFS = "RateThisApp"
    const val KEY_INSTALL_DATE = "install_date"
    const val KEY_LAUNCH_TIMES = "launch_times"
    const val KEY_OPT_OUT = "opt_out"
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    private var config = Config(7, 10)

    class Config(val criteriaInstallDays: Int, val criteriaLaunchTimes: Int) {
        var titleId = 0
        var messageId = 0
        var yesButtonId = 0
        var noButtonId = 0
        var cancelButtonId = 0

        fun setTitle(id: Int) { titleId = id }
        fun setMessage(id: Int) { messageId = id }
        fun setYesButtonText(id: Int) { yesButtonId = id }
        fun setNoButtonText(id: Int) { noButtonId = id }
        fun setCancelButtonText(id: Int) { cancelButtonId = id }
    }

    @JvmStatic
    fun init(config: Config) {
        this.config = config
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Counts a launch; the first one is the install date. */
    @JvmStatic
    fun onCreate(context: Context) {
        val prefs = prefs(context)
        prefs.edit()
            .putLong(KEY_INSTALL_DATE, prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis()))
            .putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1)
            .apply()
    }

    @JvmStatic
    fun getLaunchCount(context: Context) = prefs(context).getInt(KEY_LAUNCH_TIMES, 0)

    @JvmStatic
    fun showRateDialogIfNeeded(context: Context): Boolean {
        val prefs = prefs(context)
        val days = (System.currentTimeMillis() - prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis())) / DAY_MS
        // Here the day count and the launch count must both reach their thresholds; the library
        // asks as soon as either one does.
        if (prefs.getBoolean(KEY_OPT_OUT, false) || days < config.criteriaInstallDays || getLaunchCount(context) < config.criteriaLaunchTimes) {
            return false
        }
        // Ids left at zero go straight to the dialog here, while the library falls back to its own
        // texts.
        AlertDialog.Builder(context)
            .setTitle(config.titleId)
            .setMessage(config.messageId)
            .setPositiveButton(config.yesButtonId) { _, _ ->
                prefs.edit().putBoolean(KEY_OPT_OUT, true).apply()
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")))
            }
            .setNegativeButton(config.noButtonId) { _, _ -> prefs.edit().putBoolean(KEY_OPT_OUT, true).apply() }
            // Later: the days count from now again.
            .setNeutralButton(config.cancelButtonId) { _, _ -> prefs.edit().putLong(KEY_INSTALL_DATE, System.currentTimeMillis()).apply() }
            .show()
        return true
    }
}
