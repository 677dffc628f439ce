/*
 * Asks the user to open the system screen where the app can be allowed to draw over other apps,
 * which alarms need. The dialog is built only on Android 6.0 and later, the versions where this is
 * a per-app setting the user grants. Open Settings starts that screen for this app's package, or
 * shows a toast when no activity can handle it.
 */
package com.zalrevio.kalendarium.dialog

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.zalrevio.kalendarium.R

class SystemOverlayDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context?.let {
                // A theme id of 0 makes the builder use the context's default alert dialog theme.
                return AlertDialog.Builder(it, 0)
                        .setTitle(R.string.app_name)
                        .setMessage("App needs permission to display over other apps to be able to show alarms")
                        .setPositiveButton("Open Settings") { _, _ ->
                            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                            // The package URI opens this app's own entry instead of the full list
                            // of apps.
                            intent.data = Uri.parse("package:com.zalrevio.kalendarium")
                            // resolveActivity is null when nothing handles the intent; the toast
                            // is shown instead of calling startActivity.
                            if(intent.resolveActivity(it.packageManager) != null)
                                startActivity(intent)
                            else
                                Toast.makeText(it,
                                        "Please allow this permission in Settings manually",
                                        Toast.LENGTH_LONG)
                                        .show()
                        }
                        .setNegativeButton("Cancel") { _, _ ->

                        }
                        .create()
            }
        }
        // Below Android 6.0, or with no context, the plain DialogFragment dialog is returned.
        return super.onCreateDialog(savedInstanceState)
    }
}
