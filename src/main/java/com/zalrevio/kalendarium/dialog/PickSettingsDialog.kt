/*
 * Shows a list of strings as checkable rows and reports the chosen row's index to a listener. The
 * list, title and mode come from getInstance or the setters. onCreateDialog restores title, mode
 * and selection and builds the AlertDialog, and onStart attaches the adapter to the RecyclerView
 * in the inflated layout. The adapter's selection index is shared by row clicks, the OK button and
 * onSaveInstanceState. In font mode OK only copies that index into selectedIndex, and onDismiss
 * reports it; otherwise OK reports it at once.
 */
package com.zalrevio.kalendarium.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrevio.kalendarium.R

import java.util.ArrayList

class PickSettingsDialog : BaseDialogFragment() {

    /**
     * Row strings; null gives zero rows and no selected item.
     */
    private var mData: ArrayList<String>? = null
    /**
     * Built once with the fragment, so setSelectedItem can set its selection before the dialog
     * exists.
     */
    private val mAdapter = SettingsAdapter()
    private var mTitle: String? = null
    private var mListener: OnClickListener? = null
    /**
     * Font mode: rows show typeface previews labelled by number, and the result is delivered from
     * onDismiss instead of the OK handler.
     */
    private var isFonts = false
    private var mList: RecyclerView? = null
    /**
     * Font-mode result, copied from the adapter when OK is pressed; after Cancel or back it keeps
     * its earlier value, -1 on a fresh instance.
     */
    private var selectedIndex = -1

    interface OnClickListener {
        fun onSubmit(position: Int)
    }

    fun setListener(listener: OnClickListener) {
        mListener = listener
    }

    fun setData(array: ArrayList<String>) {
        mData = array
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mTitle?.let { outState.putString(KEY_TITLE, it) }
        outState.putBoolean(IS_FONTS, isFonts)
        // Writes -1 when no row is picked, so restoring gives the same empty selection.
        outState.putInt(KEY_SELECTION, mAdapter.getSelectedItemIndex())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no context, the fallback at the end returns the base dialog.
        context?.let {
            savedInstanceState?.let {
                if(it.containsKey(KEY_TITLE))
                    mTitle = savedInstanceState.getString(KEY_TITLE)
                if(it.containsKey(IS_FONTS))
                    isFonts = savedInstanceState.getBoolean(IS_FONTS)
                if(it.containsKey(KEY_SELECTION)) {
                    selectedIndex = savedInstanceState.getInt(KEY_SELECTION)
                    // Pushed into the adapter so the rows bind with the restored check mark; this
                    // replaces any value from setSelectedItem.
                    mAdapter.setSelectedItemIndex(selectedIndex)
                }
            }
            return AlertDialog.Builder(it)
                    .setTitle(mTitle)
                    .setView(R.layout.dialog_settings_picker)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        if (isFonts) {
                            // Font mode records the index here; onDismiss, which runs after this
                            // handler, passes it on.
                            selectedIndex = mAdapter.getSelectedItemIndex()
                        }else if (mAdapter.getSelectedItem() != null)
                            // getSelectedItem is non-null only when data is set and a row is selected,
                            // so OK with nothing picked reports nothing.
                            mListener?.onSubmit(mAdapter.getSelectedItemIndex())
                    }
                    .setNegativeButton(R.string.cancel) { _, _ -> }
                    .create()
        }
        return super.onCreateDialog(savedInstanceState)
    }

    // In font mode the choice is reported when the dialog goes away
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if(isFonts) {
            mListener?.onSubmit(selectedIndex)
        }
    }

    override fun onStart() {
        super.onStart()
        // A fragment the framework recreated, and not given its listener again, closes.
        if (mListener == null) dismiss()
        // The view from setView is inflated by the time onStart runs, so the list can be found
        // only from here on.
        mList = dialog?.findViewById(R.id.list)
        mList?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        mList?.adapter = mAdapter
    }

    /**
     * Preselects a row; a selection restored from saved state in onCreateDialog takes its place.
     */
    fun setSelectedItem(index: Int) {
        mAdapter.setSelectedItemIndex(index)
    }

    inner class SettingsAdapter : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

        /**
         * -1 means no row is checked.
         */
        private var selectedItemIndex = -1

        fun setSelectedItemIndex(index: Int) {
            selectedItemIndex = index
        }

        fun getSelectedItemIndex() = selectedItemIndex

        /**
         * Returns mData[selectedItemIndex] when data is set and the index is above -1, else null.
         */
        fun getSelectedItem():String ?{
            if(mData != null) {
                var item : String ?= null
                if(selectedItemIndex > -1) {
                    mData?.let {
                        item = it[selectedItemIndex]
                    }
                }
                return item
            }
            return null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.setting_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return mData?.size ?: 0
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            mData?.let{
                holder.bind(it[holder.adapterPosition])
            }
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var rbSetting : AppCompatCheckedTextView ?= null
            init {
                rbSetting = itemView.findViewById(R.id.rbSetting)
                // Marks the old row changed so its later rebind unchecks it, then records and
                // checks this row. Example: row 2 checked, row 5 tapped, so row 2 rebinds with
                // index 5 and loses its check.
                rbSetting?.setOnClickListener {
                    if(selectedItemIndex > -1) {
                        notifyItemChanged(selectedItemIndex)
                    }
                    selectedItemIndex = adapterPosition
                    rbSetting?.isChecked = true
                }
            }

            fun bind(itemName: String) {
                // Checked state is recomputed on every bind, so a recycled view does not keep
                // another row's check.
                rbSetting?.isChecked = adapterPosition == selectedItemIndex
                if(isFonts) {
                    mData?.let{
                        val fontName = it[adapterPosition]
                        // The row string is used as a font family name for the preview.
                        val typeface = Typeface.create(fontName, Typeface.NORMAL)
                        if(typeface != null) {
                            rbSetting?.let {rb->
                                rb.typeface = typeface
                            }
                        }
                    }
                    // Label is the style string plus a 1-based number, e.g. position 0 reads
                    // "<style> 1".
                    rbSetting?.text = "${getString(R.string.style)} ${adapterPosition+1}"
                }else
                    rbSetting?.text = itemName
            }
        }

    }

    companion object {
        /**
         * The listener and data are set directly and are not in the saved bundle, so after
         * recreation they need setListener and setData again; without them it closes in onStart.
         */
        fun getInstance(listener: OnClickListener, title: String, array: ArrayList<String>, isFonts: Boolean) : PickSettingsDialog {
            val dialog = PickSettingsDialog()
            dialog.mListener = listener
            dialog.mTitle = title
            dialog.mData = array
            dialog.isFonts = isFonts
            return dialog
        }

        /**
         * Bundle keys for title, font mode and selection.
         */
        private const val KEY_TITLE = "title"
        private const val IS_FONTS = "isFonts"
        private const val KEY_SELECTION = "selection"
    }
}
