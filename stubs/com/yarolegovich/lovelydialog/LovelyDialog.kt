// Stand-in for the LovelyDialog library (com.yarolegovich.lovelydialog), which the registry does
// not serve: an alert dialog with the icon on a coloured top band above the message.
package com.yarolegovich.lovelydialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

abstract class LovelyDialog<T : LovelyDialog<T>>(context: Context?) {
    private val icon = ImageView(context).apply { setPadding(0, 32, 0, 32) }
    private val message = TextView(context).apply { setPadding(48, 32, 48, 16) }
    protected val builder: AlertDialog.Builder = AlertDialog.Builder(context).setView(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(icon)
        addView(message)
    })

    @Suppress("UNCHECKED_CAST")
    private fun self(set: () -> Unit): T {
        set()
        return this as T
    }

    fun setTopColorRes(colorRes: Int) = self { icon.setBackgroundColor(ContextCompat.getColor(icon.context, colorRes)) }

    fun setIcon(iconRes: Int) = self { icon.setImageResource(iconRes) }

    fun setMessage(text: String) = self { message.text = text }

    fun show(): Dialog = builder.show()
}

class LovelyInfoDialog(context: Context?) : LovelyDialog<LovelyInfoDialog>(context)

class LovelyStandardDialog(context: Context?) : LovelyDialog<LovelyStandardDialog>(context) {
    fun setPositiveButton(text: String, listener: View.OnClickListener) = apply {
        builder.setPositiveButton(text) { _, _ -> listener.onClick(null) }
    }

    fun setNegativeButton(text: String, listener: View.OnClickListener) = apply {
        builder.setNegativeButton(text) { _, _ -> listener.onClick(null) }
    }
}
