/*
 * Shows the minutes_for_alarm array as a single-choice list and hands the chosen index to
 * addButtonClicked when OK is pressed; taps only record an index, and Cancel closes without
 * calling anything.
 */
package team.ggc.kanzitdinov.radioapp.ui.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import team.ggc.kanzitdinov.radioapp.R

class OneChoiceListDialog : DialogFragment() {

    private lateinit var addButtonClicked: (Int) -> Unit
    /**
     * Starts at 0, so the first entry is checked and OK with no tap reports 0; it keeps the last
     * confirmed index for as long as this instance lives.
     */
    private var selectedItemIndex: Int = 0
    private var clickedItemIndex: Int = selectedItemIndex

    fun setAddButtonClickedListener(f: (Int) -> Unit) {
        this.addButtonClicked = f
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity as Context)
        builder.setTitle(R.string.minutes_alarm_dialog_title)
                .setSingleChoiceItems(R.array.minutes_for_alarm, selectedItemIndex) { _, which ->
                    clickedItemIndex = which
                }
                .setPositiveButton(R.string.minutes_alarm_dialog_ok_btn){ _, _ ->
                    selectedItemIndex = clickedItemIndex
                    addButtonClicked(selectedItemIndex)
                }
                .setNegativeButton(R.string.minutes_alarm_dialog_cancel_btn) { di, _ ->
                    di.dismiss()
                }

        return builder.create()
    }

}
