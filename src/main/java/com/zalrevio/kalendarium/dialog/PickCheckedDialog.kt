/*
 * Shows a list of strings as single-choice rows in an alert dialog and reports the chosen position
 * to a listener. getInstance sets the listener, title, data and mode flag as fields.
 * onCreateDialog restores the title, mode and selection, and onStart attaches the adapter once the
 * dialog is shown. In plain mode a tap dismisses the dialog and reports the position at once. In
 * font mode each row is drawn in the typeface its string names, a tap only records the position in
 * selectedIndex, and onDismiss reports it.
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

class PickCheckedDialog : BaseDialogFragment() {
    private var mTitle: String? = null
    private var mListener: OnClickListener? = null
    private var mData: ArrayList<String>? = null
    private var mList: RecyclerView? = null
    private val mAdapter = SettingsAdapter()
    private var isFonts = false
    private var dialog: AlertDialog? = null
    /**
     * Position that onDismiss reports in font mode. Only a font-mode tap or restored state writes
     * it, so setSelectedItem does not change it.
     */
    private var selectedIndex = -1

    fun interface OnClickListener {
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
        if (mTitle != null) {
            outState.putString("title", mTitle)
        }
        outState.putBoolean("isFonts", isFonts)
        // The adapter's index is saved, not selectedIndex; on restore both fields get this value.
        outState.putInt("selection", mAdapter.selectedItemIndex)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        context?.let {
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("title")) {
                    mTitle = savedInstanceState.getString("title")
                }
                if (savedInstanceState.containsKey("isFonts")) {
                    isFonts = savedInstanceState.getBoolean("isFonts")
                }
                if (savedInstanceState.containsKey("selection")) {
                    selectedIndex = savedInstanceState.getInt("selection")
                    mAdapter.selectedItemIndex = selectedIndex
                }
            }
            dialog = AlertDialog.Builder(it)
                .setTitle(mTitle)
                .setView(R.layout.dialog_settings_picker)
                .create()
            return dialog!!
        }
        // Reached only when the fragment has no context; no title or saved state is applied then.
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Font mode reports here, so every dismissal calls the listener, with -1 when nothing was
        // tapped and no selection was restored.
        if (isFonts)
            mListener?.onSubmit(selectedIndex)
    }

    override fun onStart() {
        super.onStart()
        // A fragment the framework recreated has lost its list and listener, so it closes.
        if (mListener == null) dismiss()
        // Looked up after super.onStart, which shows the dialog; the layout given by resource id
        // is inflated only then.
        mList = dialog?.findViewById(R.id.list)
        if (mList != null) {
            mList!!.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
        if (mList != null)
            mList!!.adapter = mAdapter
    }

    /**
     * Only moves the checked row. Rows already bound are not redrawn, and the value is not what
     * onDismiss reports.
     */
    fun setSelectedItem(index: Int) {
        mAdapter.selectedItemIndex = index
    }

    inner class SettingsAdapter : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

        var selectedItemIndex = -1

        /**
         * Null when there is no data or nothing is selected.
         */
        val selectedItem: String?
            get() {
                if (mData != null && selectedItemIndex > -1)
                    return mData!![selectedItemIndex]
                return null
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater
                .inflate(R.layout.setting_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return if (mData == null) 0 else mData!!.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            mData?.let {
                holder.bind(it[holder.adapterPosition])
            }
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var rbSetting: AppCompatCheckedTextView? = itemView.findViewById(R.id.rbSetting)

            fun bind(itemName: String) {
                // Rows are recycled, so every bind resets the checked state from the stored index.
                rbSetting?.isChecked = adapterPosition == selectedItemIndex
                if (isFonts) {
                    mData?.let {
                        // The string is used as a font family name; when create returns null the
                        // view keeps its current typeface.
                        val tf = Typeface.create(it[adapterPosition], Typeface.NORMAL)
                        tf?.let {
                            rbSetting?.typeface = it
                        }
                    }
                    // Font rows show a numbered label instead of the name: position 0 reads as the
                    // style string followed by 1.
                    rbSetting?.text = "${getString(R.string.style)} ${adapterPosition + 1}"
                } else {
                    rbSetting?.text = itemName
                }
            }

            init {
                rbSetting?.setOnClickListener {
                    // The old row is redrawn unchecked through notifyItemChanged, while the tapped
                    // view is checked directly rather than rebound.
                    if (selectedItemIndex > -1)
                        notifyItemChanged(selectedItemIndex)
                    selectedItemIndex = adapterPosition
                    rbSetting?.isChecked = true
                    dialog?.dismiss()
                    if (isFonts) {
                        selectedIndex = mAdapter.selectedItemIndex
                    }
                    else {
                        // Plain mode reports here, only when the tapped index resolves to an item
                        // in mData.
                        if (mAdapter.selectedItem != null)
                            mListener?.onSubmit(mAdapter.selectedItemIndex)
                    }

                }
            }
        }
    }

    companion object {
        /**
         * Values are set on fields rather than in arguments, so they are not restored when the
         * fragment is recreated; such a fragment closes in onStart.
         */
        fun getInstance(selectedItemListener: OnClickListener, title: String, data: ArrayList<String>, isFonts: Boolean): PickCheckedDialog {
            val f = PickCheckedDialog()
            f.setListener(selectedItemListener)
            f.mTitle = title
            f.setData(data)
            f.isFonts = isFonts
            return f
        }
    }
}
