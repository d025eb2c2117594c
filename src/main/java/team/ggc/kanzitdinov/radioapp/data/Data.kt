package team.ggc.kanzitdinov.radioapp.data

import com.github.kittinunf.fuel.Fuel
import org.jetbrains.anko.runOnUiThread
import team.ggc.kanzitdinov.radioapp.R
import team.ggc.kanzitdinov.radioapp.data.models.Radio
import team.ggc.kanzitdinov.radioapp.data.models.RadiosResult
import team.ggc.kanzitdinov.radioapp.ui.App

/**
 * The station list: the copy cached by Store first, then the one fetched from the radio server.
 */
class Data {

    companion object {
        val source = Data()
    }

    interface OnDataChanged {
        fun invoke()
    }

    private var listener: OnDataChanged? = null
    private var radios: MutableList<Radio> = mutableListOf()

    /**
     * Hands the cached list to the listener at once and again, on the main thread, once the
     * fetched one is saved. A failed fetch leaves the cached list.
     */
    fun Init(listener: OnDataChanged) {
        this.listener = listener
        radios = Store.service.getRadios().toMutableList()
        listener.invoke()

        Fuel.get(App.ctx.getString(R.string.server_url) + "radios").responseObject(RadiosResult.Deserializer()) { _, _, result ->
            result.fold({ fetched ->
                App.ctx.runOnUiThread {
                    // Stations already known keep the order the user gave them; new ones follow.
                    val known = radios.map { it.id }
                    radios = fetched.items.sortedBy { known.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } }.toMutableList()
                    save()
                    this@Data.listener?.invoke()
                }
            }, {})
        }
    }

    /**
     * A new list each call: SimpleListAdapter clears the list it holds before refilling it.
     */
    fun getRadios(): MutableList<Radio> = radios.toMutableList()

    fun Filter(text: String): MutableList<Radio> = radios.filter { it.name.contains(text, true) }.toMutableList()

    fun MoveRadioFromPosition(from: Int, to: Int, notify: Boolean = false) {
        radios.add(to, radios.removeAt(from))
        save()
        if (notify) listener?.invoke()
    }

    /** Numbers the stations in list order and saves them. */
    private fun save() {
        radios.forEachIndexed { i, radio -> radio.position = i }
        Store.service.saveRadios(radios)
    }
}
