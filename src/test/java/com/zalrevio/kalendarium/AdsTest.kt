/*
 * Robolectric tests that drive the launch, main and permission screens with ad prefs stored
 * through CustomizationHelper. Each test then checks the next screen, the banner, the reward and
 * subscription flags, or the app-open ad callbacks. Before each test, setUp resets singletons,
 * starts a test WorkManager and clears first run, so stored state from one test does not carry
 * into the next. Helpers build activities, settle the main looper and read results from
 * Robolectric shadows.
 */
package com.zalrevio.kalendarium

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.zalrevio.kalendarium.activity.LaunchActivity
import com.zalrevio.kalendarium.activity.MainActivity
import com.zalrevio.kalendarium.activity.PermissionActivity
import com.zalrevio.kalendarium.dialog.RemoveAdsDialog
import com.zalrevio.kalendarium.util.AdmobHelper
import com.zalrevio.kalendarium.util.AppOpenManager
import com.zalrevio.kalendarium.util.Constants
import com.zalrevio.kalendarium.util.CustomizationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.threeten.bp.LocalDateTime

/** Ads (banner, interstitial, app-open), remove-ads (reward, purchase, paid) and consent. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * A getter, read on every access rather than once per test instance.
     */
    private val app get() = TestSupport.app
    /**
     * The app-open callbacks in arrival order; foreground clears the list and returns a copy.
     */
    private val appOpenEvents = mutableListOf<String>()

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        TestSupport.startTestWorkManager()
        // First run stays off unless a test turns it on;
        // appOpenAdSkippedOffLaunchWhenPaidOrOnFirstRun does so to see the app-open ad skipped.
        CustomizationHelper.setFirstRun(app, false)
    }

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Both statuses default to 1 (on); passing 0 switches that ad off. The unit ids are non-empty,
     * unlike the empty ids that tests use to make a load fail.
     */
    private fun adsOn(banner: Int = 1, interstitial: Int = 1) = CustomizationHelper.setAdsPref("app",
        "ca-app-pub-3940256099942544/6300978111", banner, "ca-app-pub-3940256099942544/1033173712", interstitial, app)

    /**
     * setup() runs create, start and resume; settle then runs queued work so ads and dialogs exist
     * before the asserts.
     */
    private fun startMain(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { TestSupport.settle() }

    /** The next screen LaunchActivity opens. */
    private fun launch(): Pair<LaunchActivity, Intent> {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        TestSupport.settle()
        // nextStartedActivity removes the intent from the shadow's queue, so asking again would
        // give the following start or null.
        return activity to shadowOf(activity).nextStartedActivity
    }

    /** The text of the banner in MainActivity's banner container; null without a banner. */
    private fun banner(activity: Activity): String? {
        val container = activity.findViewById<ViewGroup>(R.id.adBannerContainer)
        // Only the first AdView child counts. No AdView, or a first child that is not a TextView,
        // gives null.
        val ad = (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<AdView>().firstOrNull()
        return (ad?.getChildAt(0) as? TextView)?.text?.toString()
    }

    /**
     * Visibility of this toolbar item tells whether removing ads is still offered.
     */
    private fun removeAdsItem(main: MainActivity) = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.actionRemoveAds)

    /** Drawer item "Remove ads", then the dialog's [option] and OK. */
    private fun removeAds(main: MainActivity, option: Int) {
        val nav = main.findViewById<RecyclerView>(R.id.navigation_rv)
        // The list is not attached to a real window, so it is measured and laid out by hand to
        // create view holders. Position 6 is the row this helper uses as Remove ads.
        nav.measure(0, 0)
        nav.layout(0, 0, 1000, 3000)
        nav.findViewHolderForAdapterPosition(6)!!.itemView.performClick()
        TestSupport.settle()
        // The dialog fragment is found by the tag it was shown with, its class name.
        val dialog = (main.supportFragmentManager.findFragmentByTag(RemoveAdsDialog::class.java.name) as DialogFragment).dialog as AlertDialog
        dialog.findViewById<View>(option)!!.performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.settle(600)
    }

    @Test
    fun launchShowsRequestedInterstitialThenMain() {
        adsOn()
        val (activity, next) = launch()
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // Opened by the ad's dismissal, not the direct way (MainActivity.startActivity adds CLEAR_TOP).
        assertEquals(0, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // LaunchActivity finishes itself once it has handed over to the main screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun interstitialEndingItsLoadWhileLaunchIsHiddenStillServesLaunch() {
        // Created, not yet started, when the load ends: a loaded ad is shown once asked for.
        adsOn()
        // create() only: the interstitial load ends while the activity has not started.
        val loaded = Robolectric.buildActivity(LaunchActivity::class.java).create().get()
        TestSupport.settle()
        // Asking for the ad explicitly shows the loaded one, and its dismissal opens MainActivity.
        AdmobHelper.getInstance(loaded).showInterstitialAd(loaded)
        TestSupport.settle()
        assertEquals(MainActivity::class.java.name, shadowOf(loaded).nextStartedActivity?.component?.className)
        // A failed load: once started, LaunchActivity goes on instead of waiting for an ad.
        TestSupport.resetSingletons()
        // Empty unit ids with the interstitial status on make the load fail.
        CustomizationHelper.setAdsPref("app", "", 0, "", 1, app)
        val controller = Robolectric.buildActivity(LaunchActivity::class.java).create()
        TestSupport.settle()
        // Start and resume come only after the failure, so LaunchActivity must go on without an ad
        // callback.
        controller.start().resume()
        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity?.component?.className)
    }

    @Test
    fun overlappingNativeAdRequestsStopLoading() {
        val helper = AdmobHelper.getInstance(app)
        TestSupport.settle()
        helper.requestMoreNativeAds()
        helper.requestMoreNativeAds() // while the first request's loads still run
        val looper = shadowOf(Looper.getMainLooper())
        // Runs at most 40 main-looper tasks. If the two requests kept posting loads, the looper
        // would still be busy and the idle check would fail.
        repeat(40) { if (!looper.isIdle) looper.runOneTask() }
        assertTrue(looper.isIdle)
    }

    @Test
    fun adsSwitchedOffInSettingsShowNone() {
        // Both statuses 0: no banner and no interstitial.
        adsOn(banner = 0, interstitial = 0)
        val next = launch().second
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // CLEAR_TOP present means MainActivity was opened directly, not from an ad's dismissal.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        assertNull(banner(startMain()))
    }

    @Test
    fun interstitialFailingToLoadStillOpensMain() {
        CustomizationHelper.setAdsPref("app", "", 0, "", 1, app) // an empty unit id fails to load
        assertEquals(MainActivity::class.java.name, launch().second.component?.className)
    }

    @Test
    fun rewardedChoiceGrantsDayWithoutAds() {
        adsOn()
        val main = startMain()
        // The banner shows before the reward is taken.
        assertEquals("Ad", banner(main))
        removeAds(main, R.id.btnRewardedAd)
        // The reward flag is set and the banner is removed from the open screen without a restart.
        assertTrue(CustomizationHelper.isRewardActive(app))
        assertNull(banner(main))
    }

    @Test
    fun rewardLastsOneDay() {
        adsOn()
        val hour = 3_600_000L
        // Watched 23 h ago (82,800,000 ms): still within one day, so no banner.
        prefs().edit().putLong(CustomizationHelper.PREF_REWARD_WATCHED, System.currentTimeMillis() - 23 * hour).commit()
        assertNull(banner(startMain()))
        // Reset so the next main screen reads prefs afresh.
        TestSupport.resetSingletons()
        // Watched 25 h ago (90,000,000 ms): expired, so the banner returns and the stored
        // timestamp is removed.
        prefs().edit().putLong(CustomizationHelper.PREF_REWARD_WATCHED, System.currentTimeMillis() - 25 * hour).commit()
        assertEquals("Ad", banner(startMain()))
        assertFalse(prefs().contains(CustomizationHelper.PREF_REWARD_WATCHED))
    }

    @Test
    fun purchaseChoiceEndsUnpaidWithMessage() {
        val main = startMain()
        // The remove-ads item shows while unpaid.
        assertTrue(removeAdsItem(main).isVisible)
        removeAds(main, R.id.btnBuySubscription)
        // Robolectric has no Play Store: billing cannot connect.
        assertEquals("Failed to connect", ShadowToast.getTextOfLatestToast())
        // A failed purchase leaves the subscription flag false.
        assertFalse(CustomizationHelper.getSubStatus(app))
    }

    @Test
    fun paidSubscriptionLoadsNoAdsAndHidesRemoveAds() {
        adsOn()
        CustomizationHelper.setSubStatus(true, app)
        // No interstitial: LaunchActivity goes on the direct way.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, launch().second.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val main = startMain()
        // A paid user gets no banner and no remove-ads item.
        assertNull(banner(main))
        assertFalse(removeAdsItem(main).isVisible)
    }

    /** Robolectric's default network has no internet capability, which the app-open ad checks. */
    private fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capabilities are tied to the active network, so an internet check on that network
        // passes.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The app comes to the foreground (ProcessLifecycleOwner ON_START) with [activity] started. */
    private fun foreground(activity: Class<out Activity>): List<String> {
        appOpenEvents.clear()
        // Reads the application's private callback list by reflection. single() fails unless
        // exactly one AppOpenManager was registered.
        val manager = ReflectionHelpers.getField<List<Any>>(app, "mActivityLifecycleCallbacks").filterIsInstance<AppOpenManager>().single()
        // Each callback is recorded by name for the returned list.
        manager.addListener(object : AppOpenManager.OpenAppAdsCallback {
            override fun onAdShowedFullScreenContent() { appOpenEvents += "shown" }
            override fun onAdDismissedFullScreenContent() { appOpenEvents += "dismissed" }
            override fun onAdFailedToLoad() { appOpenEvents += "failed" }
        })
        // The owner is process-wide: earlier tests' applications left their managers on it.
        val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        ReflectionHelpers.getField<Iterable<Map.Entry<LifecycleObserver, Any>>>(registry, "observerMap").map { it.key }
            .filter { it is AppOpenManager && it !== manager }.forEach { registry.removeObserver(it) }
        // Going to CREATED and then STARTED makes the registry send ON_START. The finally drops
        // back to CREATED so the next call can send it again.
        registry.currentState = Lifecycle.State.CREATED
        try {
            // The activity is started before ON_START, so the manager already knows which screen
            // is in front.
            Robolectric.buildActivity(activity).create().start()
            registry.currentState = Lifecycle.State.STARTED
            TestSupport.settle()
        } finally {
            registry.currentState = Lifecycle.State.CREATED
        }
        return appOpenEvents.toList()
    }

    @Test
    fun appOpenAdShowsWhenAppComesToForegroundOnLaunch() {
        online()
        // On the launch screen, the ad is shown and then dismissed.
        assertEquals(listOf("shown", "dismissed"), foreground(LaunchActivity::class.java))
    }

    @Test
    fun appOpenAdSkippedOffLaunchWhenPaidOrOnFirstRun() {
        online()
        // With MainActivity in front, no callback arrives at all.
        assertEquals(emptyList<String>(), foreground(MainActivity::class.java))
        CustomizationHelper.setSubStatus(true, app)
        // A paid user on the launch screen gets the failed callback instead of an ad.
        assertEquals(listOf("failed"), foreground(LaunchActivity::class.java))
        CustomizationHelper.setSubStatus(false, app)
        CustomizationHelper.setFirstRun(app, true)
        // First run reports the failed callback the same way.
        assertEquals(listOf("failed"), foreground(LaunchActivity::class.java))
    }

    @Test
    fun permissionConsentSwitchRunsConsentAndGoesOn() {
        val activity = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        val finish = activity.findViewById<View>(R.id.finishButton)
        // Without consent, the finish button shows the error toast and opens nothing.
        finish.performClick()
        assertEquals(activity.getString(R.string.consent_required_error), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.findViewById<SwitchCompat>(R.id.consent_switch).isChecked = true
        // Settling lets the consent flow started by the switch finish before the second click.
        TestSupport.settle()
        finish.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun mainRunsConsentWhenDueAndGoesOn() {
        // First launch 30 days ago, written with the formatter the app parses it with, so consent
        // is due.
        prefs().edit().putString("first_launch_date", LocalDateTime.now().minusDays(30).format(Constants.CONSENT_DAY_FORMATTER)).commit()
        val main = startMain()
        // The consent flow neither blocks nor finishes the main screen.
        assertEquals(Lifecycle.State.RESUMED, main.lifecycle.currentState)
        // Asked once: the 28 days start again.
        assertFalse(CustomizationHelper.isConsentShow(app))
    }
}
