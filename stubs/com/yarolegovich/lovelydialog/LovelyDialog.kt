// Stand-in for the LovelyDialog library (com.yarolegovich.lovelydialog), which the registry does
// not serve: an alert dialog whose title is the icon on a coloured band above the message.
package com.yarolegovich.lovelydialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat

abstract class LovelyDialog<T : LovelyDialog<T>>(context: Context?) {
    private val top = ImageView(context).apply { setPadding(0, 32, 0, 32) }
    protected val builder: AlertDialog.Builder = AlertDialog.Builder(context).setCustomTitle(top)

    @Suppress("UNCHECKED_CAST")
    private fun self(set: () -> Unit): T {
        set()
        return this as T
    }

    fun setTopColorRes(colorRes: Int) = self { top.setBackgroundColor(ContextCompat.getColor(top.context, colorRes)) }

    fun setIcon(iconRes: Int) = self { top.setImageResource(iconRes) }

    fun setMessage(text: String) = self { builder.setMessage(text) }

    fun show(): Dialog = builder.show()
}

class LovelyInfoDialog(context: Context?) : LovelyDialog<LovelyInfoDialog>(context)

class LovelyStandardDialog(context: Context?) : LovelyDialog<LovelyStandardDialog>(context) {
    fun setPositiveButton(text: String, listener: View.OnClickListener) = apply {
        // The listener gets null for its view here; the library passes the clicked button.
        builder.setPositiveButton(text) { _, _ -> listener.onClick(null) }
    }

    fun setNegativeButton(text: String, listener: View.OnClickListener) = apply {
        builder.setNegativeButton(text) { _, _ -> listener.onClick(null) }
    }
}
