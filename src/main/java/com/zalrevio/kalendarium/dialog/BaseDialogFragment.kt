package com.zalrevio.kalendarium.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

open class BaseDialogFragment: DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Keeps this instance across configuration changes, so fields set by subclasses survive.
        retainInstance = true
        return super.onCreateDialog(savedInstanceState)
    }
}
