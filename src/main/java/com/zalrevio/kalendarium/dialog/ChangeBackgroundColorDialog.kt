/*
 * Shows nine background swatches in an AlertDialog, marks the one matching the stored background
 * color with a check, and lets the user move that check by tapping another swatch. The dialog is
 * built in onCreateDialog; onStart then looks up the swatch and OK/Cancel views, attaches onClick
 * to each and places the first check. onClick keeps three fields in step: the swatch showing the
 * check, its drawable id and its color id. OK saves the drawable and the color through
 * CustomizationHelper, then dismisses; Cancel just dismisses.
 */
package com.zalrevio.kalendarium.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.util.CustomizationHelper

/**
 * Created through getInstance, which sets titleResId; a fragment recreated by the framework reads
 * it back from the saved state. The dialog cannot be built without it.
 */
class ChangeBackgroundColorDialog : BaseDialogFragment() {

    private var titleResId: Int? = null
    private var dialog: AlertDialog? = null

    private var button1: ImageView? = null
    private var button2: ImageView? = null
    private var button3: ImageView? = null
    private var button4: ImageView? = null
    private var button5: ImageView? = null
    private var button6: ImageView? = null
    private var button7: ImageView? = null
    private var button8: ImageView? = null
    private var button9: ImageView? = null

    private var buttonOk: TextView? = null
    private var buttonCancel: TextView? = null

    private var selectButton: ImageView? = null
    private var selectedBackgroundResId: Int? = null
    private var colorCode: Int? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null title is stored as 0. Because getInt returns a plain Int, a restored titleResId
        // is never null, so a recreated dialog always passes the gate in onCreateDialog.
        outState.putInt(KEY_TITLE_RESOURCE, titleResId ?: 0)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no attached context, the base fragment's dialog is returned instead of the colour
        // picker.
        val context = context ?: return super.onCreateDialog(savedInstanceState)
        savedInstanceState?.let { titleResId = it.getInt(KEY_TITLE_RESOURCE) }
        // The builder runs only when titleResId is set, either by getInstance or by the restore
        // above; the value itself is not used beyond this check.
        dialog = titleResId?.let {
            AlertDialog.Builder(context).setView(R.layout.dialog_backgraund_color).create()
        }
        return dialog!!
    }

    override fun onStart() {
        super.onStart()
        // These lookups come after super.onStart, which shows the dialog and so inflates the
        // layout; before that, findViewById would find nothing.
        button1 = dialog?.findViewById(R.id.button1)
        button2 = dialog?.findViewById(R.id.button2)
        button3 = dialog?.findViewById(R.id.button3)
        button4 = dialog?.findViewById(R.id.button4)
        button5 = dialog?.findViewById(R.id.button5)
        button6 = dialog?.findViewById(R.id.button6)
        button7 = dialog?.findViewById(R.id.button7)
        button8 = dialog?.findViewById(R.id.button8)
        button9 = dialog?.findViewById(R.id.button9)

        buttonOk = dialog?.findViewById(R.id.button_ok)
        buttonCancel = dialog?.findViewById(R.id.button_cancel)

        button1?.setOnClickListener(::onClick)
        button2?.setOnClickListener(::onClick)
        button3?.setOnClickListener(::onClick)
        button4?.setOnClickListener(::onClick)
        button5?.setOnClickListener(::onClick)
        button6?.setOnClickListener(::onClick)
        button7?.setOnClickListener(::onClick)
        button8?.setOnClickListener(::onClick)
        button9?.setOnClickListener(::onClick)
        buttonOk?.setOnClickListener(::onClick)
        buttonCancel?.setOnClickListener(::onClick)

        // The stored value is matched against each colour resource read as a string, the same form
        // that onClick saves through resources.getString. A null or unmatched value checks
        // button1.
        selectButton = getSelectedButton(CustomizationHelper.getBackgroundColorHex(context))
        selectButton?.setImageResource(R.drawable.ic_check)
    }

    /**
     * The first matching branch wins, so if two colour resources share a value, the lower-numbered
     * button is chosen.
     */
    private fun getSelectedButton(colorCode: String?): ImageView? {
        return when(colorCode) {
            getString(R.color.color_background1) -> button1
            getString(R.color.color_background2) -> button2
            getString(R.color.color_background3) -> button3
            getString(R.color.color_background4) -> button4
            getString(R.color.color_background5) -> button5
            getString(R.color.color_background6) -> button6
            getString(R.color.color_background7) -> button7
            getString(R.color.color_background8) -> button8
            getString(R.color.color_background9) -> button9
            else -> button1
        }
    }

    /**
     * The check is cleared first and redrawn at the end on whatever selectButton then holds. For
     * OK or Cancel it reappears on the unchanged swatch. Example: tapping button3 moves the check
     * to button3 and records background3 with color_background3.
     */
    private fun onClick(v: View) {
        selectButton?.setImageBitmap(null)
        when(v.id) {
            R.id.button1 -> { selectButton = dialog?.findViewById(v.id); selectedBackgroundResId =  R.drawable.background1; colorCode = R.color.color_background1 }
            R.id.button2 -> { selectButton = dialog?.findViewById(v.id); selectedBackgroundResId =  R.drawable.background2; colorCode = R.color.color_background2 }
            R.id.button3 -> { selectButton = dialog?.findViewById(v.id); selectedBackgroundResId =  R.drawable.background3; colorCode = R.color.color_background3 }
            R.id.button4 -> { selectButton = dialog?.findViewById(v.id); selectedBackgroundResId =  R.drawable.background4; colorCode = R.color.color_background4 }
            R.id.button5 -> { selectButton = dialog?.findViewById(v.id); selectedBackgroundResId =  R.drawable.background5; colorCode = R.color.color_background5 }
            R.id.button6 -> { selectButton = dialog?.findViewById(v.id); selectedBackgroundResId =  R.drawable.background6; colorCode = R.color.color_background6 }
            R.id.button7 -> { selectButton = dialog?.findViewById(v.id); selectedBackgroundResId =  R.drawable.background7; colorCode = R.color.color_background7 }
            R.id.button8 -> { selectButton = dialog?.findViewById(v.id); selectedBackgroundResId =  R.drawable.background8; colorCode = R.color.color_background8 }
            R.id.button9 -> { selectButton = dialog?.findViewById(v.id); selectedBackgroundResId =  R.drawable.background9; colorCode = R.color.color_background9 }
            R.id.button_ok -> {
                // The check placed by onStart does not fill these fields, so OK does nothing until
                // a swatch has been tapped. After tapping, for example, button3, OK saves
                // background3, saves the colour string for color_background3 and dismisses.
                if (selectedBackgroundResId != null) {
                    CustomizationHelper.setBackgroundImageDefault(requireContext(), selectedBackgroundResId!!)
                    if (colorCode != null) {
                        CustomizationHelper.setBackgroundColor(resources.getString(colorCode!!), requireContext())
                        dialog?.dismiss()
                    }
                }
            }
            R.id.button_cancel -> { dialog?.dismiss() }
        }
        selectButton?.setImageResource(R.drawable.ic_check)
    }

    companion object {
        private const val KEY_TITLE_RESOURCE = "title"

        /**
         * The only place titleResId is set on a new instance; building the fragment any other way
         * leaves it null.
         */
        fun getInstance(@StringRes titleResId: Int): ChangeBackgroundColorDialog {
            val dialog = ChangeBackgroundColorDialog()
            dialog.titleResId = titleResId
            return dialog
        }
    }
}
