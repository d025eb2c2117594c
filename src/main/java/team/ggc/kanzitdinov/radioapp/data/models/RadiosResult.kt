/*
 * Wraps the radio list from a response and parses it with Gson through a Fuel deserializer.
 */
package team.ggc.kanzitdinov.radioapp.data.models

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class RadiosResult(val items: List<Radio>) {

    class Deserializer : ResponseDeserializable<RadiosResult> {
        /**
         * Gson maps a top-level "items" array onto the list.
         */
        override fun deserialize(content: String): RadiosResult = Gson().fromJson(content, RadiosResult::class.java)
    }

}
