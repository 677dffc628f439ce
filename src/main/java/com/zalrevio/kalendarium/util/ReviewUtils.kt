/*
 * Shows a rating prompt built on the activity. Cancel only closes it; OK starts a view intent for
 * the store listing named by the context's package.
 */
package com.zalrevio.kalendarium.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.zalrevio.kalendarium.R

/**
 * Asks for a rating; OK opens the app's store page.
 */
fun showReviewDialog(activity: Activity, context: Context) {
    // show() creates and displays the dialog in one step, and nothing is returned for the caller
    // to dismiss later.
    AlertDialog.Builder(activity)
        .setTitle(R.string.app_name)
        .setMessage(R.string.rate_app_message)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.ok) { _, _ ->
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}"))
            )
        }
        .show()
}
