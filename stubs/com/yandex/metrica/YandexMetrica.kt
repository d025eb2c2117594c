// Stand-in for the Yandex metrics SDK (com.yandex.metrica): a metrics service, not rebuilt. It
// sends nothing; it logs each event and keeps it in `events`.
package com.yandex.metrica

import android.app.Application
import android.content.Context
import android.util.Log

class YandexMetricaConfig private constructor(val apiKey: String) {
    class Builder(private val apiKey: String) {
        fun build() = YandexMetricaConfig(apiKey)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}

object YandexMetrica {
    val events = mutableListOf<Pair<String, Map<String, Any>>>()

    @JvmStatic
    fun activate(context: Context, config: YandexMetricaConfig) {}

    @JvmStatic
    fun enableActivityAutoTracking(application: Application) {}

    @JvmStatic
    fun reportEvent(eventName: String, attributes: Map<String, Any>) {
        Log.i("YandexMetrica", "$eventName $attributes")
        events.add(eventName to attributes)
    }
}
