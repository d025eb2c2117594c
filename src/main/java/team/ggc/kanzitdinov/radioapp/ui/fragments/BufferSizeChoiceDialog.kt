/*
 * Shows the buffer sizes from the seconds_for_buffer_size array as a single-choice list, with the
 * entry matching the size in Store.service checked. Each tap records its index and reports it to
 * itemClicked at once. OK copies the last tapped index into selectedItemIndex and reports it to
 * addButtonClicked, while Cancel only closes.
 */
package team.ggc.kanzitdinov.radioapp.ui.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import team.ggc.kanzitdinov.radioapp.R
import team.ggc.kanzitdinov.radioapp.data.Store

class BufferSizeChoiceDialog: DialogFragment() {

    /**
     * Both listeners must be set before the user taps; an unset one throws
     * UninitializedPropertyAccessException. A dialog the system makes again, after a rotation,
     * has neither, so it closes.
     */
    private lateinit var addButtonClicked: (Int) -> Unit
    private lateinit var itemClicked: (Int) -> Unit
    private var selectedItemIndex: Int = 0
    private var clickedItemIndex: Int = selectedItemIndex

    fun setAddButtonClickedListener(f: (Int) -> Unit) {
        this.addButtonClicked = f
    }

    fun setItemClickedListener(f: (Int) -> Unit) {
        this.itemClicked = f
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (!this::addButtonClicked.isInitialized) dismiss()
        // Entries are matched by their first space-separated word read as an Int, so an entry "30
        // sec" matches a stored size of 30. With no match, indexOfFirst gives -1, which leaves no
        // item checked.
        selectedItemIndex = resources.getStringArray(R.array.seconds_for_buffer_size).indexOfFirst { it.split(" ")[0].toInt() == Store.service.getBufferSize() }
        // Resetting here means that OK with no tap reports the preselected index.
        clickedItemIndex = selectedItemIndex
        val builder = AlertDialog.Builder(activity as Context)
        builder.setTitle(R.string.buffer_size_dialog_title)
                .setSingleChoiceItems(R.array.seconds_for_buffer_size, selectedItemIndex) { _, which ->
                    clickedItemIndex = which
                    itemClicked(clickedItemIndex)
                }
                .setPositiveButton(R.string.buffer_size_dialog_ok_btn){ _, _ ->
                    selectedItemIndex = clickedItemIndex
                    addButtonClicked(selectedItemIndex)
                }
                .setNegativeButton(R.string.buffer_size_dialog_cancel_btn) { di, _ ->
                    di.dismiss()
                }

        return builder.create()
    }

}
