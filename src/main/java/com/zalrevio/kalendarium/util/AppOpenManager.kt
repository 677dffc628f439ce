/*
 * Shows app open ads when the app returns to the foreground. It watches the process lifecycle for
 * foreground events and the activity lifecycle to know the latest visible activity. On each
 * foreground event, onStart checks in order: connectivity, a configured unit id, no active reward
 * or subscription, and not the first run. Any failed check is reported as onAdFailedToLoad. Only
 * then does it try to show an ad, and only on LaunchActivity. showAdIfAvailable and fetchAd call
 * each other: a missing or expired ad starts a load, and a successful load immediately tries to
 * show it. A single optional listener receives the outcomes.
 */
package com.zalrevio.kalendarium.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.zalrevio.kalendarium.App
import com.zalrevio.kalendarium.activity.LaunchActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.Date

/** Tracks the current activity and manages app open ads. */
class AppOpenManager(private val application: App) : LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * This is the cached ad, which is set on load and cleared after dismissal. loadTime is the
     * epoch milliseconds of that load.
     */
    private var appOpenAd: AppOpenAd? = null
    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var currentActivity: Activity? = null
    /**
     * Set when the ad actually appears, and guards against a second show while one is on screen.
     */
    private var isShowingAd = false
    private var loadTime: Long = 0
    private var mListener: OpenAppAdsCallback? = null

    init {
        application.registerActivityLifecycleCallbacks(this)
        // ON_START from ProcessLifecycleOwner fires when the app as a whole comes to the
        // foreground, not each time an activity starts.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        Log.d(LOG_TAG, "onStart")

        // If no activity is known, the result is false, so the ad is skipped and the listener is
        // told it failed.
        val isConnected = Settings.System.getInt(currentActivity?.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 0 &&
                currentActivity != null && NetworkUtils.isNetworkConnected(currentActivity!!)
        if (!isConnected) {
            mListener?.onAdFailedToLoad()
            return
        }

        if (AD_UNIT_ID.isEmpty()) {
            mListener?.onAdFailedToLoad()
            return
        }
        val isSubActive = CustomizationHelper.getSubStatus(currentActivity)
        if (CustomizationHelper.isRewardActive(currentActivity) || isSubActive) {
            mListener?.onAdFailedToLoad()
            return
        }
        if (currentActivity != null && CustomizationHelper.isFirstRun(currentActivity!!)) {
            mListener?.onAdFailedToLoad()
            return
        }

        // Show the ad (if available) when the app moves to foreground.
        if (currentActivity is LaunchActivity) {
            // For any other activity the method returns without calling the listener.
            showAdIfAvailable()
        }
    }

    /** Loads an app open ad with the load callback and the ad request. */
    private fun fetchAd() {
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            showAdIfAvailable()
            return
        }
        // A new callback is built on each load. On success it stores the ad and its timestamp and
        // then tries to show it straight away.
        loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
            /**
             * Called when an app open ad has loaded.
             *
             * @param ad the loaded app open ad.
             */
            override fun onAdLoaded(ad: AppOpenAd) {
                super.onAdLoaded(ad)
                appOpenAd = ad
                loadTime = Date().time

                showAdIfAvailable()
            }

            /** Called when an app open ad has failed to load.  */
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                Log.e(LOG_TAG, loadAdError.toString())
                // There is no retry here. The next attempt comes from a later foreground event.
                mListener?.onAdFailedToLoad()
            }
        }
        AppOpenAd.load(application, AD_UNIT_ID, getAdRequest(), loadCallback!!)
    }

    private fun getAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    /** Check if ad exists and can be shown. */
    private fun isAdAvailable(): Boolean {
        // Ads older than four hours count as unavailable, so the next show attempt loads a fresh
        // one.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4)
    }

    /** Check if ad was loaded less than n hours ago.  */
    private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
        // For example, an ad loaded 3 hours ago gives 10,800,000 ms, which is less than
        // 14,400,000, so it is still valid. At 5 hours it has expired.
        val dateDifference = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    /** Shows an available ad on the current activity, or fetches one. */
    private fun showAdIfAvailable() {
        if (!isAdAvailable()) {
            Log.d(LOG_TAG, "Can not show ad.")
            fetchAd()
            return
        }

        // This check comes after the availability check, so a missing ad starts a load even while
        // another ad is showing.
        if (isShowingAd) {
            Log.d(LOG_TAG, "showAdIfAvailable isShowingAd: $isShowingAd")
            return
        }

        Log.d(LOG_TAG, "Will show ad.")

        val fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {

            override fun onAdDismissedFullScreenContent() {
                mListener?.onAdDismissedFullScreenContent()
                // Set the reference to null so isAdAvailable() returns false.
                appOpenAd = null
                isShowingAd = false
            }

            // The ad is not cleared here, so it can be shown again on a later foreground event
            // while it is under four hours old.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                isShowingAd = false
                mListener?.onAdFailedToLoad()
            }

            override fun onAdShowedFullScreenContent() {
                isShowingAd = true
                mListener?.onAdShowedFullScreenContent()
            }
        }
        appOpenAd!!.fullScreenContentCallback = fullScreenContentCallback
        // With no current activity nothing is shown, and the ad stays cached.
        currentActivity?.let { appOpenAd!!.show(it) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        // Both started and resumed update the reference, so it points to the latest visible
        // activity.
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        // Any activity being destroyed clears the reference, and onStart treats a null activity as
        // a skip.
        currentActivity = null
    }

    fun addListener(listener: OpenAppAdsCallback) {
        // Only one listener is held, so adding another replaces the previous one.
        mListener = listener
    }

    fun removeListener() {
        mListener = null
    }

    interface OpenAppAdsCallback {
        fun onAdShowedFullScreenContent()
        fun onAdDismissedFullScreenContent()
        /**
         * Also called when a check skips the ad or when showing fails, not only when loading
         * fails.
         */
        fun onAdFailedToLoad()
    }

    companion object {
        private const val LOG_TAG = "AppOpenManager"
        private const val AD_UNIT_ID = "ca-app-pub-3940256099942544/3419835294"
    }
}
