/*
 * Shows the settings screen by applying the light or dark theme stored in Store, placing a
 * SettingsFragment in the prefs container and setting up the shared Billing.data.bp processor with
 * this activity as its handler. Once billing is initialized, the ads-removal product details are
 * fetched asynchronously and the ads title held in Billing.data is rewritten from them. The
 * fragment is then rebuilt on the UI thread so it picks up that title. A successful ads-removal
 * purchase sets the flag in Billing.data and Store and refreshes the title the same way, and the
 * processor is released in onDestroy.
 */
package team.ggc.kanzitdinov.radioapp.ui.activities

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.PurchaseInfo
import com.anjlab.android.iab.v3.SkuDetails
import team.ggc.kanzitdinov.radioapp.R
import team.ggc.kanzitdinov.radioapp.billing.Billing
import team.ggc.kanzitdinov.radioapp.data.Store
import team.ggc.kanzitdinov.radioapp.ui.App
import team.ggc.kanzitdinov.radioapp.ui.fragments.SettingsFragment

class SettingsActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {
    companion object {
        /**
         * Key string for the dark theme switch; nothing in this class reads it.
         */
        const val APP_THEME_SWITCH = "dark_theme"
    }

    /**
     * The theme is set before super.onCreate and setContentView so the inflated views take the
     * chosen style. The toolbar must become the support action bar before configureToolbar reads
     * supportActionBar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        //region Theme handling
        if (Store.service.isDarkThemeActivated) {
            setTheme(R.style.AppTheme_PrefsSettings_Dark)
        } else
            setTheme(R.style.AppTheme_PrefsSettings)
        //endregion

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        configureToolbar()
        configureUI()
        configureBillingProcessor()

        updateFragment()
    }

    /**
     * Picks the container background from the theme flag in Store, then rebuilds the fragment so
     * its preference views are created again.
     */
    fun configureUI() {
        if (Store.service.isDarkThemeActivated) {
            setTheme(R.style.AppTheme_PrefsSettings_Dark)
            findViewById<FrameLayout>(R.id.prefs_container).setBackgroundColor(resources.getColor(R.color.colorPrimary))
        } else {
            setTheme(R.style.AppTheme_PrefsSettings)
            findViewById<FrameLayout>(R.id.prefs_container).setBackgroundColor(resources.getColor(R.color.bg_list))
        }

        updateFragment()
    }

    private fun configureToolbar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Replaces whatever fragment sits in prefs_container with a new SettingsFragment, so current
     * values such as the ads title are read again; each call commits its own transaction.
     */
    fun updateFragment() {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.prefs_container, SettingsFragment())
            .commit()
    }

    /**
     * The processor is stored in the shared Billing.data, so later code reaching Billing.data.bp
     * uses this instance. initialize starts the connection that ends in onBillingInitialized or
     * onBillingError.
     */
    private fun configureBillingProcessor() {
        Billing.data.bp = BillingProcessor.newBillingProcessor(
            this,
            Billing.LICENSE_KEY,
            this
        )

        // Инициализация BillingProcessor
        Billing.data.bp.initialize()
    }

    /**Получение данных о продукте отключения рекламы*/
    override fun onBillingInitialized() {
        Billing.data.bp.getPurchaseListingDetailsAsync(Billing.PRODUCT_ID_ADS_REMOVAL, object : BillingProcessor.ISkuDetailsResponseListener {
            override fun onSkuDetailsResponse(products: MutableList<SkuDetails>?) {
                // Only the first product in the response is used; a null or empty list falls to
                // the loading-text branch.
                val item =  products?.firstOrNull()
                // When ads are already disabled only the title is set; otherwise the price value,
                // converted to Double, and the currency are passed as well.
                if (item != null) {
                    // Изменяется значение переменной, которая отвечает за визуализацию информации о текущем статусе "Отключение рекламы" в настройках приложения
                    if (Billing.data.adsDisabled)
                        Billing.data.changeAdsTitle(item.title)
                    else
                        Billing.data.changeAdsTitle(item.title, item.priceValue.toDouble(), item.currency)
                } else
                    Billing.data.changeAdsTitle(R.string.billing_data_loading.toRString())

                // Обновление фрагмента в UI-потоке
                runOnUiThread {
                    // Fragment transactions belong on the main thread, and this callback is not
                    // assumed to run there.
                    updateFragment()
                }
            }

            override fun onSkuDetailsError(error: String?) { }
        })
    }

    /**
     * Only the ads-removal product id is handled; any other id passes through the when with no
     * effect.
     */
    override fun onProductPurchased(productId: String, details: PurchaseInfo?) {
        // Обработка покупки товара. Callback - если покупка удалась
        when (productId) {
            // Если покупка удаления рекламы прошла успешно, то переменной в Store присваиваем значение true
            Billing.PRODUCT_ID_ADS_REMOVAL -> {
                // The flag is set in memory and handed to Store before the details are fetched
                // again.
                Billing.data.adsDisabled = true
                Store.service.saveAdsDisabled(true)

                // Details are fetched again to set the title without a price; unlike
                // onBillingInitialized, a missing product leaves the title and the fragment
                // unchanged.
                Billing.data.bp.getPurchaseListingDetailsAsync(Billing.PRODUCT_ID_ADS_REMOVAL, object : BillingProcessor.ISkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(products: MutableList<SkuDetails>?) {
                        val item =  products?.firstOrNull()
                        if (item != null) {
                            // Изменяется значение переменной, которая отвечает за визуализацию информации о текущем статусе "Отключение рекламы" в настройках приложения
                            Billing.data.changeAdsTitle(item.title)
                            // Обновление фрагмента в UI-потоке
                            runOnUiThread {
                                updateFragment()
                            }
                        }
                    }

                    override fun onSkuDetailsError(error: String?) { }
                })
            }
        }
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) { }

    override fun onPurchaseHistoryRestored() { }

    override fun onDestroy() {
        // release is called only on an initialized processor; the reference stays in Billing.data
        // afterwards, since nothing here clears it.
        if (Billing.data.bp.isInitialized) {
            // Освобождение ресурсов
            Billing.data.bp.release()
        }
        super.onDestroy()
    }

    /**
     * Resolves a string resource id through the context held in App.ctx; used for the loading
     * title.
     */
    private fun Int.toRString() = App.ctx.getString(this)
}
