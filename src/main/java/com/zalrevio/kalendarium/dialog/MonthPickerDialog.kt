/*
 * Builds two NumberPickers side by side in an AlertDialog and reports their values, when OK is
 * pressed, to the listener set through getInstance or setListener.
 */
package com.zalrevio.kalendarium.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.activity.MainActivity
import com.zalrevio.kalendarium.util.FormatUtils
import org.threeten.bp.Month
import org.threeten.bp.YearMonth

/**
 * Picks a month (1 to 12) and a year, starting at the month the calendar shows.
 */
class MonthPickerDialog : BaseDialogFragment() {

    private var mListener: OnClickListener? = null

    fun setListener(listener: OnClickListener) {
        mListener = listener
    }

    interface OnClickListener {
        fun onSubmit(month: Int, year: Int)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // Falls back to the current month when MainActivity.SelectedMonth is null.
        val shown = MainActivity.SelectedMonth ?: YearMonth.now()
        val monthPicker = NumberPicker(context)
        monthPicker.minValue = 1
        monthPicker.maxValue = 12
        // displayedValues must hold max minus min plus one entries, here 12; entry it shows month
        // it + 1, so picker value 1 is shown with the first month's name.
        monthPicker.displayedValues = Array(12) {
            FormatUtils.firstLetterUpperCase(FormatUtils.getMonthName(Month.of(it + 1)))
        }
        monthPicker.value = shown.monthValue
        val yearPicker = NumberPicker(context)
        // The year range spans 100 years either side of the shown year, 201 values in all.
        yearPicker.minValue = shown.year - 100
        yearPicker.maxValue = shown.year + 100
        yearPicker.value = shown.year

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER
        layout.addView(monthPicker)
        layout.addView(yearPicker)
        return AlertDialog.Builder(context)
            .setView(layout)
            .setPositiveButton(R.string.ok) { _, _ -> mListener?.onSubmit(monthPicker.value, yearPicker.value) }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create()
    }

    companion object {
        fun getInstance(listener: OnClickListener): MonthPickerDialog {
            val dialog = MonthPickerDialog()
            dialog.setListener(listener)
            return dialog
        }
    }
}
