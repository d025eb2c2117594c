/*
 * This Application subclass stores itself in the static ctx when the process starts. It then sets
 * up Paper storage, the rating prompt and Yandex Metrica, in that order. Other classes reach event
 * reporting and dp-to-pixel conversion through App.ctx. ctx is assigned before the setup calls
 * because Rate.Init reads it.
 */
package team.ggc.kanzitdinov.radioapp.ui

import android.app.Application
import android.util.Log
import android.util.TypedValue
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import io.paperdb.Paper
import team.ggc.kanzitdinov.radioapp.rateapp.Rate

class App : Application() {

    companion object {
        lateinit var ctx: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        ctx = this
        Log.e("APP START", "\n\n\n\n\n SUUUUKA \n\n\n\n\n\n")

        // If any of the three setup steps throws a RuntimeException, it is logged and swallowed.
        // The steps after the failing one are skipped, but the app keeps starting.
        try {
            Paper.init(this)
            Rate.MyApp.Init()
            configureYandexMetrika()
        } catch (e: RuntimeException) {
            Log.e("APP ERROR", "EBAT' KOLOTIT'")
        }

    }

    private fun configureYandexMetrika() {
        val configBuilder = YandexMetricaConfig.newConfigBuilder("YOUR_YANDEX_METRICA_API_KEY")
        YandexMetrica.activate(this, configBuilder.build())
        YandexMetrica.enableActivityAutoTracking(this)
    }

    /**
     * Sends a named event to Metrica; when no attrs are given, an empty map is sent with it.
     */
    fun reportYaEvent(event: String, attrs: Map<String, Any> = mapOf()) {
        YandexMetrica.reportEvent(event, attrs)
    }

    /**
     * Returns the pixels for dp, truncated; for example, 10 at density 2.0 gives 20.
     */
    fun DPtoPX(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, App.ctx.getResources().getDisplayMetrics()).toInt()
    }

}
