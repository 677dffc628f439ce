/*
 * Keeps fragment instances across configuration changes by setting retainInstance before the
 * superclass onCreate runs.
 */
package com.zalrevio.kalendarium.dialog

import android.os.Bundle
import androidx.fragment.app.DialogFragment

open class BaseDialogFragment: DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        retainInstance = true
        super.onCreate(savedInstanceState)
    }
}
