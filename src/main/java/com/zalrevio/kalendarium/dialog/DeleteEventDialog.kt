/*
 * Asks the user to confirm deleting an event, with a checkbox that appears only for recurring
 * events. getInstance sets the recurring flag and the listener. onSaveInstanceState keeps only the
 * flag, so after recreation mListener is null and OK calls nothing unless setListener is called
 * again. The checkbox view is looked up in onStart, after the dialog is shown. The OK handler
 * reads it when pressed.
 */
package com.zalrevio.kalendarium.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrevio.kalendarium.R

class DeleteEventDialog : BaseDialogFragment() {
    private var isRecurring = false
    private var mListener: OnClickListener? = null

    private var pseudoTitle: TextView? = null
    private var cbRecurring: CheckBox? = null

    fun setListener(listener: OnClickListener) {
        mListener = listener
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_IS_RECURRING, isRecurring)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context ?: return super.onCreateDialog(savedInstanceState)
        // The flag is taken from the saved state only when the key is present; otherwise the value
        // set by getInstance stays.
        if (savedInstanceState?.containsKey(KEY_IS_RECURRING) == true) {
            isRecurring = (savedInstanceState.getBoolean(KEY_IS_RECURRING))
        }

        val dialog = AlertDialog.Builder(context)
            .setView(R.layout.dialog_delete_event)
            .setPositiveButton(R.string.ok) { _, _ -> mListener?.onSubmit(cbRecurring?.isChecked ?: false) }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create()
        setStyle(STYLE_NO_TITLE, 0)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        pseudoTitle = dialog?.findViewById(R.id.pseudoTitle)
        cbRecurring = dialog?.findViewById(R.id.cbRecurringAsWell)
        // A non-recurring event hides the checkbox entirely, and a hidden, unchecked box reports
        // false.
        cbRecurring?.visibility = if (isRecurring) View.VISIBLE else View.GONE
    }

    interface OnClickListener {
        /**
         * deleteAll is the checkbox state read when OK is tapped.
         */
        fun onSubmit(deleteAll: Boolean)
    }

    companion object {
        private const val KEY_IS_RECURRING = "isRecurring"

        fun getInstance(isRecurring: Boolean, listener: OnClickListener): DeleteEventDialog {
            val dialog = DeleteEventDialog()
            dialog.isRecurring = isRecurring
            dialog.setListener(listener)
            return dialog
        }
    }
}
