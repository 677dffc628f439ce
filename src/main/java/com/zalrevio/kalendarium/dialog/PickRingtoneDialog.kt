/*
 * Lets the user pick an alarm sound from one bundled sound plus the device's ringtone and alarm
 * sounds, and plays a preview of each tapped entry. loadRingtones fills mData with titles in
 * display order and mRingtonesMap with each title's Uri, then sets the starting selection. A tap
 * moves the adapter's selectedItemIndex and plays the sound through the single MediaPlayer in mp.
 * That player is released before the next preview and in onStop. Only the OK button passes the
 * selected Uri and title to the listener.
 */
package com.zalrevio.kalendarium.dialog

import android.app.Dialog
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.util.CustomizationHelper

class PickRingtoneDialog : BaseDialogFragment() {
    private var mListener: OnClickListener? = null
    private val mAdapter = RingtonesAdapter()
    /**
     * Titles in list order, with the bundled sound at index 0; adapter positions index into this
     * list.
     */
    private var mData = ArrayList<String>()
    /**
     * Keyed by title, so two sounds with the same title cannot both appear; the first one loaded
     * keeps the entry.
     */
    private val mRingtonesMap: HashMap<String, Uri> = HashMap()
    private var mListRingtones: RecyclerView? = null
    private var mp: MediaPlayer? = null

    fun interface OnClickListener {
        fun onSubmit(uri: Uri?, title: String?)
    }

    fun setListener(listener: OnClickListener) {
        mListener = listener
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mAdapter.let {
            outState.putInt("selection", it.selectedIndex)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        context?.let {
            // A saved index wins over the current alarm sound; -1 lets loadRingtones choose the
            // matching entry.
            val selection = if (savedInstanceState != null && savedInstanceState.containsKey("selection"))
                savedInstanceState.getInt("selection") else -1
            // The list is rebuilt each time the dialog is created, so a restored index refers to
            // the newly loaded order.
            loadRingtones(selection)
            return AlertDialog.Builder(it)
                .setTitle(getString(R.string.alarm_sound))
                .setView(R.layout.dialog_settings_picker)
                .setPositiveButton(R.string.ok) { dialog, which ->
                    val index = mAdapter.selectedItemIndex
                    // Nothing is reported when no row is selected or its title has no Uri; the
                    // dialog still closes.
                    if (index > -1) {
                        val ringtoneTitle = mData[index]
                        val ringtoneUri = mRingtonesMap[ringtoneTitle]
                        if (ringtoneUri != null)
                            mListener?.onSubmit(ringtoneUri, ringtoneTitle)
                    }
                }
                .setNegativeButton(R.string.cancel) { dialog, which -> }
                .create()
        }
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // A fragment the framework recreated has lost its listener, so it closes.
        if (mListener == null) dismiss()

        mListRingtones = dialog?.findViewById(R.id.list)
        mListRingtones?.let {
            it.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
        mListRingtones?.let {
            it.adapter = mAdapter
        }
    }

    override fun onStop() {
        super.onStop()
        // Ends any preview once the dialog is no longer visible, including after OK or Cancel.
        stopPlaying()
    }

    inner class RingtonesAdapter : RecyclerView.Adapter<RingtonesAdapter.ViewHolder>() {
        var selectedItemIndex = -1

        /**
         * Both the old and the new rows are notified so each rebinds with the right checked state;
         * -1 clears the selection.
         */
        fun setSelection(index: Int) {
            if (selectedItemIndex > -1)
                notifyItemChanged(selectedItemIndex)
            selectedItemIndex = index
            if (index > -1)
                notifyItemChanged(selectedItemIndex)
        }

        val selectedIndex: Int
            get() = selectedItemIndex

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater
                .inflate(R.layout.setting_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return mData.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val ringtoneName = mData[holder.adapterPosition]
            holder.bind(ringtoneName)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var rbRingtone: AppCompatCheckedTextView? = itemView.findViewById(R.id.rbSetting)

            fun bind(ringtoneName: String) {
                rbRingtone?.isChecked = adapterPosition == selectedItemIndex
                rbRingtone?.text = ringtoneName
            }

            init {
                rbRingtone?.setOnClickListener {
                    // Unlike setSelection, the tapped row is not notified; its view is checked
                    // directly.
                    if (selectedItemIndex > -1)
                        notifyItemChanged(selectedItemIndex)
                    selectedItemIndex = adapterPosition
                    rbRingtone?.isChecked = true
                    val ringtoneTitle = mData[adapterPosition]
                    val ringtoneUri = mRingtonesMap[ringtoneTitle]
                    if (ringtoneUri != null)
                        playSound(ringtoneUri)
                }
            }
        }
    }

    private fun playSound(uri: Uri) {
        try {
            // Stop and release the current preview, finished or not, before starting another.
            if (mp != null) {
                stopPlaying()
            }
            // When create returns null, run is skipped and no preview plays; exceptions are only
            // logged.
            mp = MediaPlayer.create(context, uri)
            mp?.run {
                start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun stopPlaying() {
        try {
            // Does nothing when mp is null; after release the player is dropped, so the next
            // preview creates a new one.
            mp?.stop()
            mp?.release()
            mp = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadRingtones(selection: Int) {
        mRingtonesMap.clear()
        mData.clear()

        val defaultUri = CustomizationHelper.getAlarmSound(context)

        val anthemUri = Uri.parse("android.resource://com.zalrevio.kalendarium/raw/anthem_id")
        val ringtoneName = getString(R.string.anthem_name)
        mRingtonesMap[ringtoneName] = anthemUri
        mData.add(ringtoneName)

        // The bundled sound is index 0, so it starts checked when it is the current alarm sound.
        var checkedIndex = if (defaultUri.toString() == anthemUri.toString()) 0 else -1

        val manager = RingtoneManager(context)
        // The two types are combined as flags, so both ringtones and alarm sounds are listed.
        manager.setType(RingtoneManager.TYPE_RINGTONE or RingtoneManager.TYPE_ALARM)

        val cursor = manager.cursor

        // The index the next added title takes in mData. It starts at 1 after the bundled entry
        // and grows only when a row is added, so skipped rows keep it aligned. For example, if the
        // second cursor row repeats a title, the third row's title still gets index 2.
        var i = 1

        while (cursor.moveToNext()) {
            val title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)
            val path = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(
                RingtoneManager.ID_COLUMN_INDEX
            )
            if (title == null || path == null) {
                continue
            }
            // Also stops a device sound from replacing the bundled one when the two share a title.
            if (mRingtonesMap.containsKey(title)) {
                continue
            }

            val uri =
                Uri.parse(path)
            mRingtonesMap[title] = uri
            mData.add(title)

            // Only the first row whose Uri string matches the current alarm sound is checked.
            if (checkedIndex == -1) {
                if (defaultUri != null && defaultUri.toString() == path) {
                    checkedIndex = i
                }
            }

            i++
        }

        if (selection > -1) {
            mAdapter.setSelection(selection)
        } else {
            mAdapter.setSelection(checkedIndex)
        }
    }

    companion object {
        fun getInstance(listener: OnClickListener): PickRingtoneDialog {
            val f = PickRingtoneDialog()
            f.setListener(listener)
            return f
        }
    }
}
