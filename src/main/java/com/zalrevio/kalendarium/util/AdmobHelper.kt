/*
 * Loads and shows Google Mobile Ads banner, interstitial, rewarded and native ads from one shared
 * instance. Before any load, it checks CustomizationHelper's reward state, getSubStatus and the
 * per-format flags and ids. setupAdmob runs at construction and again from updateAdmobPrefs, and
 * it brackets its work with AdmobHelperCallback notifications. Show requests that arrive before an
 * ad has loaded only set flags, which the load callbacks read so they can show the ad once it
 * arrives. Native ads build up in one list until a required count is reached, and then every
 * NativeAdsCallback gets that list.
 */
package com.zalrevio.kalendarium.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.activity.LaunchActivity
import com.zalrevio.kalendarium.activity.MainActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * The constructor context is captured by the interstitial load callback below, so the context
 * given to the first getInstance call stays held for the life of the instance. It decides whether
 * a loaded interstitial shows by itself and whether closing it opens MainActivity.
 */
class AdmobHelper private constructor(context: Context) {

    companion object {

        private var mInstance: AdmobHelper? = null

        private const val TAG = "AdmobHelper"

        /**
         * Only the first call builds the instance, so the context passed on any later call is
         * ignored.
         */
        fun getInstance(context: Context): AdmobHelper {
            if (mInstance == null) {
                mInstance = AdmobHelper(context)
            }
            return mInstance!!
        }

        /**
         * Any code other than 0 to 3 maps to an empty string, so logs and failure callbacks for
         * such codes carry no text.
         */
        fun getUserFriendlyErrorMsg(errorCode: Int): String {
            return when (errorCode) {
                0 -> "Internal ad error"
                1 -> "Invalid ad request"
                2 -> "Check your internet connection"
                3 -> "No ad was served"
                else -> ""
            }
        }
    }


    private var mBannerAd: AdView? = null
    private var mInterstitialAd: InterstitialAd? = null
    private var mRewardedAd: RewardedAd? = null
    private var mNativeAdLoader: AdLoader? = null

    /**
     * Set by setupAdmob when it starts an interstitial load, or by showInterstitialAd when no ad
     * is ready. It is read and cleared in the load callbacks.
     */
    private var mIntAdWasRequested = false
    private var mRewardedAdWasRequested = false
    private var mRewardedAdActivityRequester: Activity? = null
    private var mRewardedAdCallback: OnUserEarnedRewardListener? = null

    private val mInterstitialCallbacks = ArrayList<InterstitialCallback>()
    private val mNativeAdsCallbacks = ArrayList<NativeAdsCallback>()
    private val mAdmobHelperCallbacks = ArrayList<AdmobHelperCallback>()

    /**
     * This is the target size of mNativeAdsArray. loadNativeAds adds 1, requestMoreNativeAds adds
     * 5, and each failed load subtracts 1, with a floor of 0.
     */
    private var mRequiredNativeAdsCount = 0

    private var mAdLoadCallback: AdLoadCallback? = null

    private val mInterstitialAdLoadCallback = object : InterstitialAdLoadCallback() {

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            Log.e(TAG, "Interstitial ad failed to load: ${getUserFriendlyErrorMsg(loadAdError.code)}")
            // A failed load drops the pending show request, so a later showInterstitialAd does not
            // wait for a load that has ended.
            mIntAdWasRequested = false
            mInterstitialCallbacks.forEach {
                it.onFailedCallback(getUserFriendlyErrorMsg(loadAdError.code))
            }
        }

        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            Log.d(TAG, "InterstitialAd: onAdLoaded")
            mInterstitialAd = interstitialAd
            mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {

                override fun onAdDismissedFullScreenContent() {
                    Log.d(TAG, "Ad was dismissed.")
                    // The check uses the context held from construction, not the activity that
                    // showed the ad. For any other context, closing the ad does nothing here.
                    if (context !is LaunchActivity) return
                    context.finish()
                    context.startActivity(
                        Intent(
                            context,
                            MainActivity::class.java
                        )
                    )
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d(TAG, "Ad failed to show.")
                }

                override fun onAdShowedFullScreenContent() {
                    Log.d(TAG, "Ad showed fullscreen content.")
                    // The reference is cleared as soon as the ad is shown, so each interstitial
                    // shows at most once. Only setupAdmob starts a new interstitial load.
                    mInterstitialAd = null
                }

            }
            // An auto-show needs three things: a pending request, at least one registered
            // InterstitialCallback, and the held context being a LaunchActivity. setupAdmob sets
            // the flag when it starts a load, so an instance built from a LaunchActivity that has
            // a callback shows the first interstitial as soon as it loads.
            if(mIntAdWasRequested && mInterstitialCallbacks.size > 0 && context is LaunchActivity) {
                mInterstitialAd?.show(context)
            }
            mIntAdWasRequested = false
            // The single AdLoadCallback hears about interstitial, rewarded and banner loads alike,
            // but not native ones.
            mAdLoadCallback?.onSuccess()
        }
    }

    private val mInnerRewardedAdLoadCallback = object : RewardedAdLoadCallback() {
        override fun onAdFailedToLoad(error: LoadAdError) {
            super.onAdFailedToLoad(error)
            Log.e(TAG, "Failed to load rewarded ad: ${getUserFriendlyErrorMsg(error.code)}"  )

            // Clearing every pending field here releases the requesting activity and callback, so
            // no later load can show for this request.
            mRewardedAd = null
            mRewardedAdActivityRequester = null
            mRewardedAdWasRequested = false
            mRewardedAdCallback = null
        }

        override fun onAdLoaded(rewardedAd: RewardedAd) {
            super.onAdLoaded(rewardedAd)
            mRewardedAd = rewardedAd

            Log.d(TAG, "onRewardedAdLoaded")

            // The ad is shown only when showRewardedAd is waiting for it, and then dropped. If
            // nothing is waiting, it is kept for the next showRewardedAd, which shows it at once.
            if(mRewardedAdWasRequested && mRewardedAdCallback != null && mRewardedAdActivityRequester != null) {
                mRewardedAd?.show(mRewardedAdActivityRequester!!, mInnerRewardedAdCallback)
                mRewardedAd = null
            }
            mRewardedAdActivityRequester = null
            mRewardedAdWasRequested = false
            mAdLoadCallback?.onSuccess()
        }
    }

    /**
     * The field is read when the reward is earned, so the reward reaches whichever callback
     * showRewardedAd stored last.
     */
    private val mInnerRewardedAdCallback = OnUserEarnedRewardListener {
        mRewardedAdCallback?.onUserEarnedReward(it)
    }

    /**
     * Observers receive this same list object, and none of the code shown here removes ads from
     * it.
     */
    private val mNativeAdsArray = ArrayList<NativeAd>()

    /**
     * Initializers run in textual order. This block must stay below the load callbacks and
     * mNativeAdsArray, because setupAdmob uses them.
     */
    init {
        setupAdmob(context)
    }

    val mIntAdWasRequest get() = mIntAdWasRequested

    /**
     * Returns null when the reward is active, getSubStatus is true, no banner id is set or banners
     * are off. A cached AdView is reused unless the unit id changed, and only a new view takes
     * bannerWidth for its adaptive size. Every call replaces the listener and starts a new load,
     * even on a reused view.
     */
    fun getBannerView(bannerWidth: Int, mContext: Context, isCollapsible: Boolean = false): AdView? {
        Log.d("TAG_LIFECYCLE", "isCollapsible -> " + isCollapsible)
        val FreeRewardState = CustomizationHelper.isRewardActive(mContext)
        val id = CustomizationHelper.getBannerId(mContext)
        val isBannerEnabled = CustomizationHelper.isBannerEnabled(mContext)
        val subStatus = CustomizationHelper.getSubStatus(mContext)

        if (subStatus || FreeRewardState) {
            mBannerAd = null
        } else if (id == null || !isBannerEnabled) {
            mBannerAd = null
        } else {
            if(mBannerAd == null || mBannerAd?.adUnitId != id) {
                mBannerAd = AdView(mContext).apply {
                    adUnitId = id
                }
                val adSize =
                    AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, bannerWidth)
                mBannerAd?.setAdSize(adSize)
            }
        }

        mBannerAd?.adListener = object: AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                mAdLoadCallback?.onSuccess()
            }
        }

        mBannerAd?.loadAd(getDefaultAdRequest())
        return mBannerAd
    }


    /**
     * Re-runs setup, so observers get onDestroyAdmobInstance and then onCreateAdmobInstance.
     */
    fun updateAdmobPrefs(mContext: Context) {
        setupAdmob(mContext)
    }

    fun showInterstitialAd(mContext: Context) {
        val FreeRewardState = CustomizationHelper.isRewardActive(mContext)
        val subStatus = CustomizationHelper.getSubStatus(mContext)
        val isFullScreenAdActive = CustomizationHelper.isInterstitialEnabled(mContext)

        // When disabled, every interstitial callback gets a failure message. An ad already loaded
        // with no load pending is shown at once; otherwise this only sets the flag, and the ad is
        // shown later from onAdLoaded.
        if(FreeRewardState || subStatus || !isFullScreenAdActive) {
            mInterstitialCallbacks.forEach {
                it.onFailedCallback("Fullscreen ad is disabled")
            }
            mIntAdWasRequested = false
        } else if(!mIntAdWasRequested && mInterstitialAd != null && mContext is Activity) {
            mInterstitialAd?.show(mContext)
        } else {
            mIntAdWasRequested = true
        }
    }


    /**
     * The flag is set before the checks. The method returns without showing only when the reward
     * is active and getSubStatus is false. If both are true, it goes on to show.
     */
    fun showRewardedAd(activity: Activity, callback: OnUserEarnedRewardListener) {
        mRewardedAdWasRequested = true

        val rewardState = CustomizationHelper.isRewardActive(activity)
        val subStatus = CustomizationHelper.getSubStatus(activity)

        if(rewardState && !subStatus) return

        mRewardedAdCallback = callback

        // A rewarded ad shows only once, so a shown one is dropped and the next call loads anew.
        if(mRewardedAd != null) {
            mRewardedAd?.show(activity, mInnerRewardedAdCallback)
            mRewardedAd = null
            mRewardedAdWasRequested = false
        } else {
            mRewardedAdActivityRequester = activity
            loadRewardedAd(activity)
        }
    }

    /**
     * Depends only on the reward state, not on whether a rewarded ad has loaded.
     */
    fun isRewardedAdAvailable(mContext: Context): Boolean {
        return !CustomizationHelper.isRewardActive(mContext)
    }

    fun requestMoreNativeAds() {
        Log.d(TAG, "requestMoreNativeAds")
        // Raises the target by 5. The loader then chains single requests until the list size
        // reaches the target. For example, a target of 1 with 1 ad becomes 6, so five more loads
        // follow.
        mRequiredNativeAdsCount += 5
        // If no loader has been built yet, because setup skipped native loading, this does
        // nothing, but the target still rises.
        mNativeAdLoader?.loadAd(getDefaultAdRequest())
    }

    fun addInterstitialCallback(callback: InterstitialCallback) {
        // contains compares with equals, so an equal callback is registered only once.
        if(!mInterstitialCallbacks.contains(callback))
            mInterstitialCallbacks.add(callback)
    }

    fun removeInterstitialCallback(callback: InterstitialCallback) {
        if(mInterstitialCallbacks.contains(callback))
            mInterstitialCallbacks.remove(callback)
    }

    fun addNativeAdsObserver(callback: NativeAdsCallback) {
        if(!mNativeAdsCallbacks.contains(callback)) {
            mNativeAdsCallbacks.add(callback)
            // A new observer gets the current list at once, even when it is empty.
            callback.onNativeAdsChanged(mNativeAdsArray)
        }
    }

    fun removeNativeAdsObserver(callback: NativeAdsCallback) {
        if(mNativeAdsCallbacks.contains(callback))
            mNativeAdsCallbacks.remove(callback)
    }

    fun addAdmobHelperCallback(callback: AdmobHelperCallback) {
        if(!mAdmobHelperCallbacks.contains(callback))
            mAdmobHelperCallbacks.add(callback)
    }

    fun removeAdmobHelperCallback(callback: AdmobHelperCallback) {
        if(mAdmobHelperCallbacks.contains(callback))
            mAdmobHelperCallbacks.remove(callback)
    }

    private fun setupAdmob(mContext: Context) {
        val FreeRewardState = CustomizationHelper.isRewardActive(mContext)
        val id = CustomizationHelper.getInterstitialId(mContext)
        val isInterstitialEnabled = CustomizationHelper.isInterstitialEnabled(mContext)
        val subStatus = CustomizationHelper.getSubStatus(mContext)

        // The destroy and create notifications fire on every run, even when ads are disabled.
        mAdmobHelperCallbacks.forEach {
            it.onDestroyAdmobInstance()
        }

        // Only the three ad references are cleared here. Loaded native ads and the native loader
        // are kept.
        if(subStatus || FreeRewardState) {
            mBannerAd = null
			mInterstitialAd = null
			mRewardedAd = null
        } else {
            // preparing interstitialad ---------------------------
            if (id == null || !isInterstitialEnabled) {
                mInterstitialAd = null
            } else { // ad is enabled
                // A load starts only when no ad is held or the configured unit id has changed, so
                // repeated setup calls with the same id do not reload.
                if(mInterstitialAd == null || mInterstitialAd?.adUnitId != id) {
                    //(re)init interstitialad
                    InterstitialAd.load(
                        mContext,
                        id,
                        getDefaultAdRequest(),
                        mInterstitialAdLoadCallback
                    )

                    mIntAdWasRequested = true
                }
            }
            //preparing rewardedad
            loadRewardedAd(mContext)
            // preparing native ads
            // load native ads if isn't already loading and there isn't any fetched ad
            val nativeAdLoading =
                mNativeAdLoader?.isLoading ?: false
            // Native loading starts only when the list is empty and the loader is idle, so ads
            // already fetched survive repeated setup calls.
            if (mNativeAdsArray.isEmpty() && !nativeAdLoading) {
                loadNativeAds(mContext)
            }
        }


        mAdmobHelperCallbacks.forEach {
            it.onCreateAdmobInstance()
        }
    }

    /**
     * The unit id comes from a string resource, not from CustomizationHelper, and no enable flag
     * is checked here.
     */
    private fun loadRewardedAd(mContext: Context) {
        RewardedAd.load(
            mContext,
            mContext.getString(R.string.rewarded_ad_id),
            getDefaultAdRequest(),
            mInnerRewardedAdLoadCallback
        )
    }

    /**
     * Each call builds a new loader that replaces the old one. Starting from a target of 0, the
     * increment below makes it 1. One success then gives size 1, which is at least 1, so observers
     * are notified. One failure drops the target back to 0, and observers get the empty list.
     */
    private fun loadNativeAds(mContext: Context) {
        Log.d(TAG, "loadNativeAds")
        mNativeAdLoader = AdLoader.Builder(mContext, mContext.getString(R.string.native_ad_id))
            .forNativeAd { ad: NativeAd ->
                // A native ad loaded successfully, add it to the list.
                mNativeAdsArray.add(ad)
                // if loaded all ads, then stop loading and notify observers. Otherwise load another ad (request)
                if(mNativeAdsArray.size >= mRequiredNativeAdsCount) {
                    Log.d(TAG,"Loaded all ads: ${mNativeAdsArray.size}")
                    mNativeAdsCallbacks.forEach {
                        it.onNativeAdsChanged(mNativeAdsArray)
                    }
                } else {
                    mNativeAdLoader?.loadAd(getDefaultAdRequest())
                }
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    // A native ad failed to load, lower the required count and either
                    // notify observers or request another ad.
                    Log.e(TAG,
                        "Failed loading native ads: ${getUserFriendlyErrorMsg(loadAdError.code)}"
                    )
                    // Each failure lowers the target, so repeated failures cannot retry forever.
                    // With a target of 6 and 1 ad, five failures in a row bring the target down to
                    // 1, and observers are then notified.
                    mRequiredNativeAdsCount--
                    if (mRequiredNativeAdsCount < 0) mRequiredNativeAdsCount = 0
                    if(mNativeAdsArray.size >= mRequiredNativeAdsCount) {
                        mNativeAdsCallbacks.forEach {
                            it.onNativeAdsChanged(mNativeAdsArray)
                        }
                    } else {
                        mNativeAdLoader?.loadAd(getDefaultAdRequest())
                    }
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()

        // at least 1 ad for default
        mRequiredNativeAdsCount++
        mNativeAdLoader?.loadAd(getDefaultAdRequest())
    }

    /**
     * A new request with no extras is built for every load.
     */
    private fun getDefaultAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    /**
     * Holds a single callback, and each call replaces the previous one.
     */
    fun setAdLoadCallback(callback: AdLoadCallback) {
        this.mAdLoadCallback = callback
    }

    interface InterstitialCallback {

        fun onFailedCallback(error: String)

        fun onCloseAdCallback()
    }

    /**
     * The argument is the helper's own live list, not a copy.
     */
    interface NativeAdsCallback {
        fun onNativeAdsChanged(data: ArrayList<NativeAd>)
    }

    /**
     * Called at the start and end of every setupAdmob run, including the one in the constructor.
     */
    interface AdmobHelperCallback {
        fun onDestroyAdmobInstance()
        fun onCreateAdmobInstance()
    }

    interface AdLoadCallback {
        fun onSuccess()
    }
}
