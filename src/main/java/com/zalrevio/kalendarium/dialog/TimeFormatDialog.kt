/*
 * Lets the user pick 12-hour or 24-hour time, stored through CustomizationHelper as a date-format
 * pattern string. onStart reads the stored pattern and checks the matching radio button. OK writes
 * the pattern for whichever button is checked.
 */
package com.zalrevio.kalendarium.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.RadioGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.DialogFragment

import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.util.CustomizationHelper

class TimeFormatDialog : DialogFragment() {

    private var mRadioGroup : RadioGroup ?= null
    private var rbAmPm : AppCompatRadioButton ?= null
    private var rb24h : AppCompatRadioButton ?= null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        context?.let {
            return AlertDialog.Builder(it)
                    .setTitle(getString(R.string.time))
                    .setView(R.layout.dialog_time_format)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        if(mRadioGroup?.checkedRadioButtonId == R.id.rb_ampm)
                            // In pattern letters, 14:05 becomes "02:05 PM" in an English locale.
                            CustomizationHelper.setTimeFormat(context, "hh:mm a")
                        else if(mRadioGroup?.checkedRadioButtonId == R.id.rb_24h)
                            // 14:05 stays "14:05"; if neither button is checked, nothing is saved.
                            CustomizationHelper.setTimeFormat(context, "HH:mm")
                    }
                    .setNegativeButton(R.string.cancel) { _, _ -> }
                    .create()
        }
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        mRadioGroup = dialog?.findViewById(R.id.rg_time_format)
        rbAmPm = dialog?.findViewById(R.id.rb_ampm)
        rb24h = dialog?.findViewById(R.id.rb_24h)

        // Any stored value other than "HH:mm", including none, shows AM/PM as checked.
        if(CustomizationHelper.getTimeFormat(context) == "HH:mm")
            mRadioGroup?.check(R.id.rb_24h)
        else
            mRadioGroup?.check(R.id.rb_ampm)
    }

    companion object{
        fun getInstance() : TimeFormatDialog {
            return TimeFormatDialog()
        }
    }
}
