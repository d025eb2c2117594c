package team.ggc.kanzitdinov.radioapp.billing

import com.anjlab.android.iab.v3.BillingProcessor
import team.ggc.kanzitdinov.radioapp.R
import team.ggc.kanzitdinov.radioapp.data.Store
import team.ggc.kanzitdinov.radioapp.ui.App

/**
 * The remove-ads purchase: whether ads are off, and what the settings' ads item shows.
 * SettingsActivity creates the BillingProcessor and receives its callbacks.
 */
class Billing {

    companion object {
        const val LICENSE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY"
        const val PRODUCT_ID_ADS_REMOVAL = "ads_removal"
        val data = Billing()
    }

    lateinit var bp: BillingProcessor

    var adsDisabled = Store.service.getAdsDisabled()

    /**
     * The loading string until the store answers with the product.
     */
    var adsTitle: String = App.ctx.getString(R.string.billing_data_loading)
        private set

    val isButtonEnabled: Boolean
        get() = !adsDisabled

    fun changeAdsTitle(title: String) {
        adsTitle = title
    }

    fun changeAdsTitle(title: String, price: Double, currency: String) {
        adsTitle = "$title ($price $currency)"
    }
}
