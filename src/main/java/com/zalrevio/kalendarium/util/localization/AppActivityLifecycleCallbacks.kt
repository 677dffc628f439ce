/*
 * Adapts the application's activity lifecycle interface to one lambda, run for each activity that
 * is created. Every other lifecycle event is ignored.
 */
package com.zalrevio.kalendarium.util.localization

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Only activity creation reaches the callback, before the activity inflates its views.
 */
class AppActivityLifecycleCallbacks(private val callback: (Activity) -> Unit) : Application.ActivityLifecycleCallbacks {
    /**
     * savedInstanceState is not passed on, so the callback cannot tell a fresh start from a
     * recreation.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = callback(activity)

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
