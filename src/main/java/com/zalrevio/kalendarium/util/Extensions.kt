package com.zalrevio.kalendarium.util

import android.content.res.Configuration
import android.os.Build
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

fun isAtLeastSDKVersion(version: Int): Boolean = Build.VERSION.SDK_INT >= version

@Suppress("DEPRECATION")
fun Configuration.getLocaleCompat(): Locale? =
    if (isAtLeastSDKVersion(Build.VERSION_CODES.N)) locales[0] else locale

/**
 * Runs the binding only while the holder has a position in the adapter.
 */
fun RecyclerView.ViewHolder.bindItem(block: () -> Unit) {
    if (adapterPosition != RecyclerView.NO_POSITION) {
        block()
    }
}
