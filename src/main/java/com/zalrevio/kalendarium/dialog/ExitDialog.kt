/*
 * Builds the exit confirmation as a plain AlertDialog inside a dialog fragment; getInstance just
 * returns a new one.
 */
package com.zalrevio.kalendarium.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.activity.MainActivity

/**
 * Asks before leaving; OK leaves through MainActivity.minimizeApp, Cancel stays.
 */
class ExitDialog : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The safe cast makes OK do nothing if the host is not a MainActivity; both buttons close
        // the dialog.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.app_name)
            .setMessage("Do you want to exit?")
            .setPositiveButton(R.string.ok) { _, _ -> (activity as? MainActivity)?.minimizeApp() }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create()
    }

    companion object {
        fun getInstance(): ExitDialog {
            return ExitDialog()
        }
    }
}
