/*
 * Sets up process-wide state when the app process is created: it stores itself in a static
 * INSTANCE, registers for process lifecycle events, initializes the ads SDK, ThreeTen time data, a
 * LocaleController and an AppOpenManager. Companion fields are shared flags that screens read and
 * write, for example AlarmActivity sets mainActivityLaunchedByAlarmActivity before opening
 * MainActivity. The class also supplies WorkManager's configuration.
 */
package com.zalrevio.kalendarium

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import androidx.work.Configuration
import com.zalrevio.kalendarium.util.AppOpenManager
import com.zalrevio.kalendarium.util.localization.LocaleController
import com.google.android.gms.ads.MobileAds
import com.jakewharton.threetenabp.AndroidThreeTen

class App : MultiDexApplication(), Configuration.Provider, LifecycleObserver {

    companion object {
        lateinit var INSTANCE: App
        var mainActivityLaunchedByAlarmActivity = false
        var displayOverAppsPermissionFlowWasLaunched = false
        lateinit var localeController: LocaleController
    }

    var isCollapsible: Boolean = false
    override fun onCreate() {
        super.onCreate()
        // Assigned first so later init steps can read App.INSTANCE; reading this lateinit before
        // onCreate throws UninitializedPropertyAccessException.
        INSTANCE = this
        // Process-wide ON_START fires when the app's first activity becomes visible, not once per
        // activity; onProcessStart then sets isCollapsible to true.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        MobileAds.initialize(this) { getString(R.string.admob_app_id) }
        // Must run before any org.threeten.bp time-zone use, such as LocalDate.now() in
        // AlarmActivity.
        AndroidThreeTen.init(this)
        localeController = LocaleController(this)
        AppOpenManager(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onProcessStart() {
        isCollapsible = true
    }

    /**
     * Built anew on each read; WorkManager logs only at INFO and above.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setMinimumLoggingLevel(Log.INFO)
            .build()
}
