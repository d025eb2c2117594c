/*
 * Persists app data in Paper key-value books and reads two display settings from default
 * SharedPreferences through App.ctx. Each value sits under its own book and key: the radio list in
 * "ru", the ad flag in "ads", buffer seconds in "buffer", the last radio in "radio" and promotion
 * values in "promotions". Each read passes a default, so a key never written yields that default.
 */
package team.ggc.kanzitdinov.radioapp.data

import android.preference.PreferenceManager
import io.paperdb.Paper
import team.ggc.kanzitdinov.radioapp.data.models.Radio
import team.ggc.kanzitdinov.radioapp.ui.App

class Store {

    // =========
    // Radios
    // =========
    fun saveRadios(radios: List<Radio>) {
        Paper.book("ru").write("radios", radios)
    }

    fun getRadios(): List<Radio> {
        return Paper.book("ru").read("radios", emptyList())!!
    }

    // =========
    // Settings
    // =========
    fun saveAdsDisabled(adsDisabled: Boolean) {
        Paper.book("ads").write("disabled", adsDisabled)
    }

    fun getAdsDisabled(): Boolean {
        return Paper.book("ads").read("disabled", false)!!
    }

    // Buffer
    fun saveBufferSize(seconds: Int) {
        Paper.book("buffer").write("size", seconds)
    }

    fun getBufferSize(): Int {
        // With no saved size this returns 5 seconds.
        return Paper.book("buffer").read("size", 5)!!
    }

    // Theme
    var wereSettingsChanged = false

    val isDarkThemeActivated: Boolean get() {
        // The preference is read again on each access, so no value is cached here.
        return PreferenceManager.getDefaultSharedPreferences(App.ctx).getBoolean("dark_theme", false)
    }

    fun isIconsMinimized(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(App.ctx).getBoolean("icons_minimized", false)
    }

    // Last Played Radio
    fun saveLastRadio(r: Radio) {
        Paper.book("radio").write("last", r)
    }

    fun getLastRadio(): Radio {
        // With nothing saved, this returns a placeholder Radio whose id and position are -1.
        return Paper.book("radio").read("last", Radio(-1, "Radio FM", "", "", -1))!!
    }

    // Promotions

    fun getDisneyPromote(): Boolean {
        return Paper.book("promotions").read("disney", false)!!
    }

    fun setDisneyPromote(v: Boolean) {
        Paper.book("promotions").write("disney", v)
    }

    fun getDisneyPromoteInteraction(): Boolean {
        // True only once the counter exceeds 1: a stored 2 gives true, while 0 or 1 gives false.
        return Paper.book("promotions").read("disney_interaction", 0)!! > 1
    }

    fun incDisneyPromoteInteraction() {
        // A counter that was never written reads as 0, so the first call stores 1.
        val value = Paper.book("promotions").read("disney_interaction", 0)
        Paper.book("promotions").write("disney_interaction", value + 1)
    }

    companion object {
        /**
         * Shared instance. wereSettingsChanged lives on the instance, so only this object shares
         * that flag.
         */
        val service = Store()
    }
}
