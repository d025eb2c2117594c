/*
 * Builds the settings screen from the app_preferences XML and attaches a click handler to each
 * preference it looks up by key. Buffer size opens BufferSizeChoiceDialog, writes the chosen
 * seconds to Store.service and updates the preference title. The ads items go through
 * Billing.data.bp, and restore refreshes both Billing.data and Store before asking
 * SettingsActivity to update. Share, email and review items launch intents, while the theme and
 * icon items set Store.service.wereSettingsChanged; every handler returns true to mark the click
 * consumed.
 */
package team.ggc.kanzitdinov.radioapp.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceFragmentCompat
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.yarolegovich.lovelydialog.LovelyInfoDialog
import team.ggc.kanzitdinov.radioapp.R
import team.ggc.kanzitdinov.radioapp.billing.Billing
import team.ggc.kanzitdinov.radioapp.data.Store
import team.ggc.kanzitdinov.radioapp.ui.activities.SettingsActivity

class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.app_preferences)
        // This must run after the XML is loaded, because findPreference only finds preferences
        // already added; every key it looks up has to exist in app_preferences.
        configureOnPreferencesClickedListeners()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun configureOnPreferencesClickedListeners() {
        val bufferSize = findPreference("buffer_size")
        val advicesHint = findPreference("advices_hint")
        val shareApp = findPreference("share_app")
        val adsContent = findPreference("ads_content")
        val adsContentRestore = findPreference("ads_content_restore")
        val emailDevelopers = findPreference("email_developers")
        val leaveAReview = findPreference("leave_a_review")
        val darkTheme = findPreference("dark_theme")
        val iconsMinimized = findPreference("icons_minimized")

        // The template is filled with an Int here and in both dialog listeners, so a size of 10
        // puts 10 into the title.
        val bufferSizeTemplate = toRString(R.string.prefs_inside_buffer_size_title)

        val bufferSizeTitle = String.format(bufferSizeTemplate, Store.service.getBufferSize())

        bufferSize.title = bufferSizeTitle

        bufferSize.setOnPreferenceClickListener {
            val bufferSizeDialog = BufferSizeChoiceDialog()
            // On OK the index is mapped back to its array entry and parsed the same way the dialog
            // matched it: the first word of "20 sec" gives 20.
            bufferSizeDialog.setAddButtonClickedListener { selectedItemIndex ->
                val curBufferSizes = resources.getStringArray(R.array.seconds_for_buffer_size)
                val curSelectedNumber = curBufferSizes[selectedItemIndex].split(" ")[0].toInt()

                // Only a positive number is saved, but the title is updated with whatever number
                // was parsed.
                if (curSelectedNumber > 0)
                    Store.service.saveBufferSize(curSelectedNumber)

                val bufferSizeTitle = String.format(bufferSizeTemplate, curSelectedNumber)

                bufferSize.title = bufferSizeTitle
            }


            // Taps inside the list apply the size right away only while the dark theme is on;
            // otherwise nothing changes until OK.
            bufferSizeDialog.setItemClickedListener { selectedItemIndex ->
                if (Store.service.isDarkThemeActivated) {
                    val curBufferSizes = resources.getStringArray(R.array.seconds_for_buffer_size)
                    val curSelectedNumber = curBufferSizes[selectedItemIndex].split(" ")[0].toInt()

                    if (curSelectedNumber > 0)
                        Store.service.saveBufferSize(curSelectedNumber)

                    val bufferSizeTitle = String.format(bufferSizeTemplate, curSelectedNumber)

                    bufferSize.title = bufferSizeTitle
                }
            }


            // With no attached activity the dialog is not shown, though the click still counts as
            // handled.
            activity?.supportFragmentManager?.let {
                bufferSizeDialog.show(it, "bufferSizePicker")
            }

            true
        }


        advicesHint.setOnPreferenceClickListener {
            LovelyInfoDialog(context)
                    .setTopColorRes(R.color.colorGradient1)
                    .setIcon(R.drawable.ic_done)
                    .setMessage(toRString(R.string.prefs_inside_advices_hint_info))
                    .show()
            true
        }



        shareApp.setOnPreferenceClickListener {
            val link = "https://play.google.com/store/apps/details?id=${context?.packageName}"

            val sharingIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"

                putExtra(Intent.EXTRA_SUBJECT, toRString(R.string.share_app_subject_text))
                putExtra(Intent.EXTRA_TEXT, link)
            }

            startActivity(Intent.createChooser(sharingIntent, toRString(R.string.prefs_inside_advices_hint_share_app_title)))
            true
        }

        // The enabled state and title are read from Billing.data only here, when the listeners are
        // set up.
        adsContent.isEnabled = Billing.data.isButtonEnabled
        adsContent.title = Billing.data.adsTitle

        adsContent.setOnPreferenceClickListener {
            // Starts the purchase flow for the ads-removal product from the host activity.
            Billing.data.bp.purchase(activity, Billing.PRODUCT_ID_ADS_REMOVAL)
            true
        }

        adsContentRestore.setOnPreferenceClickListener {
            // An exception thrown while starting the load is dropped, and the click still returns
            // true.
            try {
                Billing.data.bp.loadOwnedPurchasesFromGoogleAsync(object : BillingProcessor.IPurchasesResponseListener {
                    override fun onPurchasesSuccess() {
                        // The owned-purchase result is written to both Billing.data and
                        // Store.service, so the in-memory flag and the saved flag agree.
                        val purchased = Billing.data.bp.isPurchased(Billing.PRODUCT_ID_ADS_REMOVAL)
                        Billing.data.adsDisabled = purchased
                        Store.service.saveAdsDisabled(purchased)

                        Billing.data.bp.getPurchaseListingDetailsAsync(Billing.PRODUCT_ID_ADS_REMOVAL, object : BillingProcessor.ISkuDetailsResponseListener {

                            override fun onSkuDetailsResponse(products: List<SkuDetails>?) {

                                // Only the first returned listing is used; a null list leaves the
                                // title and the screen unchanged.
                                val listing: SkuDetails? = products?.get(0)

                                listing?.let {
                                    // The host must be SettingsActivity; updateFragment runs after
                                    // changeAdsTitle, so the new title is already in place.
                                    Billing.data.changeAdsTitle(listing.title)
                                    (activity as SettingsActivity).updateFragment()
                                }
                            }

                            override fun onSkuDetailsError(error: String?) {
                            }
                        })
                    }

                    // A failed purchase load leaves both ads flags untouched, and the details
                    // request is never made.
                    override fun onPurchasesError() {
                    }
                })
            } catch (e: Exception) {
            }
            true
        }


        emailDevelopers.setOnPreferenceClickListener {
            // ACTION_SENDTO with a mailto URI built from the email_address string is aimed at apps
            // that handle that scheme.
            val uri = Uri.parse("mailto:${toRString(R.string.email_address)}")

            val sharingIntent = Intent(Intent.ACTION_SENDTO).apply {
                type = "text/plain"

                putExtra(Intent.EXTRA_SUBJECT, toRString(R.string.email_subject))
                putExtra(Intent.EXTRA_TEXT, toRString(R.string.email_text))
                data = uri

                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            startActivity(Intent.createChooser(sharingIntent, toRString(R.string.email_chooser_title)))

            true
        }



        leaveAReview.setOnPreferenceClickListener {
            // The market scheme needs an installed app that handles it, which is why the
            // startActivity call below sits in a try.
            val link = "market://details?id=${context?.packageName}"

            val uri = Uri.parse(link)
            val i = Intent(Intent.ACTION_VIEW, uri).apply {
                // NO_HISTORY keeps the store page out of the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it as its own task.
                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            }

            try {
                startActivity(i)

            } catch (e: Throwable) {
                // No market app installed: open the store page in a browser instead
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=${context?.packageName}")))
            }
            true
        }



        // Besides setting the changed-settings flag, this asks the host, which must be
        // SettingsActivity, to reconfigure its UI at once.
        darkTheme.setOnPreferenceClickListener {
            (activity as SettingsActivity).configureUI()

            Store.service.wereSettingsChanged = true
            true
        }

        // Only the changed-settings flag is set; nothing on screen is updated here.
        iconsMinimized.setOnPreferenceClickListener {
            Store.service.wereSettingsChanged = true
            true
        }

    }

    /**
     * resources needs the fragment attached to a context, so this is used only from
     * onCreatePreferences and from click callbacks.
     */
    private fun toRString(id: Int): String {
        return resources.getString(id)
    }
}
