/*
 * Adapts a lambda to ComponentCallbacks by forwarding each configuration change to it and ignoring
 * low-memory notices.
 */
package com.zalrevio.kalendarium.util.localization

import android.content.ComponentCallbacks
import android.content.res.Configuration

class ApplicationCallbacks(private val callback: (Configuration) -> Unit) : ComponentCallbacks {
    override fun onConfigurationChanged(newConfig: Configuration) = callback(newConfig)

    override fun onLowMemory() = Unit
}
