/*
 * Drives the onboarding screens under Robolectric: StartActivity, LocalizationActivity,
 * PermissionActivity, MainActivity's first-start prompts and LaunchActivity's battery prompt, plus
 * the privacy-policy and more-apps screens. Each test resets singletons and clears the shared
 * DataStore before anything else. It then starts an activity, clicks views by id and idles the
 * main looper so posted work runs. Finally it checks toasts, dialogs, stored settings and the next
 * started intent. List dialogs are found by PickCheckedDialog's class name joined with a tag, and
 * their RecyclerView is laid out by hand so rows exist to click. Several tests recreate or restore
 * an activity to see which dialogs survive.
 */
package com.zalrevio.kalendarium

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Resources
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.datastore.preferences.core.edit
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.zalrevio.kalendarium.activity.LaunchActivity
import com.zalrevio.kalendarium.activity.LocalizationActivity
import com.zalrevio.kalendarium.activity.MainActivity
import com.zalrevio.kalendarium.activity.MoreAppsActivity
import com.zalrevio.kalendarium.activity.PermissionActivity
import com.zalrevio.kalendarium.activity.PrivacyPolicyActivity
import com.zalrevio.kalendarium.activity.StartActivity
import com.zalrevio.kalendarium.datastore.AppDataStoreUseCase
import com.zalrevio.kalendarium.datastore.AppStore
import com.zalrevio.kalendarium.datastore.getDataStore
import com.zalrevio.kalendarium.dialog.PickCheckedDialog
import com.zalrevio.kalendarium.dialog.PrivacyPolicyDialog
import com.zalrevio.kalendarium.util.CustomizationHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * A getter, so every access reads TestSupport.app again instead of keeping the application of
     * an earlier test.
     */
    private val app get() = TestSupport.app

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        // The one DataStore per process outlives Robolectric's per-test application.
        runBlocking { app.getDataStore().edit { it.clear() } }
    }

    /**
     * setup() runs create, start, resume and visible, so views and click listeners exist before
     * the test touches them.
     */
    private fun <T : Activity> start(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    /**
     * Each call takes one intent off the shadow's queue, so repeated calls walk through the
     * started intents in order. It yields null when none is left.
     */
    private fun next(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /**
     * Idling after the click lets work the click posted, such as committing a dialog fragment or
     * showing a toast, run before the test asserts.
     */
    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The row views of the PickCheckedDialog shown under [tag]. */
    private fun rows(activity: AppCompatActivity, tag: String): List<CheckedTextView> {
        // Idling first lets a just-shown dialog fragment finish its commit, so findFragmentByTag
        // can see it.
        ShadowLooper.idleMainLooper()
        // The tag is the class name with the caller's tag appended, so "WeekStart" looks up
        // PickCheckedDialog's class name followed by WeekStart. The cast throws if no such
        // fragment is there.
        val dialog = activity.supportFragmentManager.findFragmentByTag(PickCheckedDialog::class.java.name + tag) as DialogFragment
        val list = dialog.dialog!!.findViewById<RecyclerView>(R.id.list)
        // Measuring with zero (unspecified) specs and laying out at 1000 by 3000 pixels makes the
        // RecyclerView bind holders for the rows that fit. Without it,
        // findViewHolderForAdapterPosition finds nothing.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 3000)
        // Maps every adapter position to its rbSetting view. The !! throws if a row was not bound
        // inside the laid-out area.
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById(R.id.rbSetting)
        }
    }

    /**
     * index counts rows from zero in adapter order. Idling afterwards lets the dialog's pick
     * handling and any posted dismiss run.
     */
    private fun pick(activity: AppCompatActivity, tag: String, index: Int) {
        rows(activity, tag)[index].performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Throws if no dialog has been shown or the latest one is not an appcompat AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * which is one of the AlertDialog button constants, such as BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    private fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads the standard message view. It gives null if the dialog, the view or its text is
     * missing, so a wrong dialog fails the string comparison instead of crashing.
     */
    private fun message(dialog: AlertDialog?) = dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun startScreenShowsPolicyAndOpensLocalization() {
        val activity = start(StartActivity::class.java)
        click(activity, R.id.privacy_policy_btn)
        // The policy dialog is tagged with its class name followed by "PrivacyPolicy".
        val dialog = activity.supportFragmentManager
            .findFragmentByTag(PrivacyPolicyDialog::class.java.name + "PrivacyPolicy") as DialogFragment
        assertTrue(dialog.dialog!!.isShowing)
        val web = shadowOf(dialog.dialog!!.findViewById<WebView>(R.id.webview))
        // The web view must have been loaded with the raw privacy_policy_text string through
        // loadDataWithBaseURL.
        assertEquals(app.getString(R.string.privacy_policy_text), web.lastLoadDataWithBaseURL.data)

        click(activity, R.id.start_button)
        assertEquals(LocalizationActivity::class.java.name, next(activity).component?.className)
        // Starting localization also finishes StartActivity, so it does not stay behind in the
        // back stack.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun localizationStoresChoicesAndOpensPermissions() {
        val activity = start(LocalizationActivity::class.java)
        // Each pair is a dialog tag and the toast the start button shows while that choice is
        // still missing. They are listed in the order the button reports them.
        val missing = listOf(
            "SelectCountry" to R.string.select_country, "SelectLanguage" to R.string.select_language,
            "TimeFormat" to R.string.time_format, "WeekStart" to R.string.select_week,
        )
        val views = mapOf("SelectCountry" to R.id.countryTV, "SelectLanguage" to R.id.selectLanguageTV,
            "TimeFormat" to R.id.timeFormatTV, "WeekStart" to R.id.weekStartTV)
        // Row picked in each dialog. The assertions below tie the picks to stored values: country
        // row 2 stores 2, language row 1 stores "de", time-format row 1 stores "hh:mm a",
        // week-start row 1 stores Sunday.
        val choice = mapOf("SelectCountry" to 2, "SelectLanguage" to 1, "TimeFormat" to 1, "WeekStart" to 1)
        // The first pass presses start with nothing chosen and gets select_country without
        // finishing, then picks a country. The next press therefore reports select_language, and
        // so on through all four.
        for ((tag, toast) in missing) {
            click(activity, R.id.startButton)
            assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast())
            assertFalse(activity.isFinishing)
            click(activity, views.getValue(tag))
            pick(activity, tag, choice.getValue(tag))
        }
        click(activity, R.id.selectColorTV)
        // Advances the main looper 400 ms so delayed work posted by the colour row has run before
        // color3 is tapped.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        // One swatch sets both the default background drawable background3 and the colour
        // color_background3, as asserted below.
        click(activity, R.id.color3)

        assertEquals(2, CustomizationHelper.getCountry(app))
        assertEquals("de", CustomizationHelper.getLanguage(app))
        assertEquals("hh:mm a", CustomizationHelper.getTimeFormat(app))
        assertEquals(DayOfWeek.SUNDAY, CustomizationHelper.getFirstDayOfWeek(app))
        assertEquals(R.drawable.background3, CustomizationHelper.getBackgroundImageDefault(app))
        assertEquals(app.resources.getColor(R.color.color_background3), CustomizationHelper.getBackgroundColor(app))

        // With every choice made, start opens PermissionActivity and the first-run flag is
        // cleared.
        click(activity, R.id.startButton)
        assertEquals(PermissionActivity::class.java.name, next(activity).component?.className)
        assertFalse(CustomizationHelper.isFirstRun(app))
    }

    @Test
    fun permissionSwitchesPromptAndFinishNeedsConsent() {
        val activity = start(PermissionActivity::class.java)
        // Finishing before the consent switch is on only shows consent_required_error and keeps
        // the screen open.
        click(activity, R.id.finishButton)
        assertEquals(app.getString(R.string.consent_required_error), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        click(activity, R.id.notification_switch)
        // Discards the intent started by the permission request, so the next read is the overlay
        // settings intent.
        next(activity)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions
            .contains(Manifest.permission.POST_NOTIFICATIONS))

        // The overlay switch first asks through a dialog. Its positive button opens
        // ACTION_MANAGE_OVERLAY_PERMISSION for this app's package URI.
        click(activity, R.id.top_overlay_switch)
        val overlay = latestDialog()
        assertEquals(app.getString(R.string.over_other_apps_permission), message(overlay))
        press(overlay, AlertDialog.BUTTON_POSITIVE)
        val settings = next(activity)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // Once consent is switched on, finish opens MainActivity and closes this screen.
        click(activity, R.id.consent_switch)
        click(activity, R.id.finishButton)
        assertEquals(MainActivity::class.java.name, next(activity).component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mainFirstStartAsksNotificationsOnceThenOverlay() {
        // With notifications disabled, MainActivity's first start begins its prompt chain with the
        // post-notification message.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.settle()
        val notice = latestDialog()
        assertEquals(app.getString(R.string.message_post_notification), message(notice))
        press(notice, AlertDialog.BUTTON_POSITIVE)
        // The positive button opens the app's notification settings for a result rather than as a
        // plain start.
        val settings = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.action)
        // Returning RESULT_CANCELED from those settings moves the chain on to the overlay prompt.
        shadowOf(main.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
        val overlay = latestDialog()
        assertEquals(app.getString(R.string.over_other_apps_permission), message(overlay))

        main.pause().stop().destroy()
        AppDataStoreUseCase(AppStore(app)).updateVersionCode("55") // an upgrade runs the chain again
        start(MainActivity::class.java)
        TestSupport.settle()
        // The latest dialog is still the same object, so the restarted MainActivity showed neither
        // the notification prompt nor another overlay prompt.
        assertSame(overlay, latestDialog())
    }

    @Test
    fun reviewIsDueThreeDaysAfterFirstLaunch() {
        // Granting the overlay permission keeps its prompt away, so any dialog seen in this test
        // comes from the review check.
        ShadowSettings.setCanDrawOverlays(true)
        val store = AppDataStoreUseCase(AppStore(app))
        start(MainActivity::class.java)
        assertNull(ShadowDialog.getLatestDialog())
        val today = LocalDate.now()
        // The first launch stores a review day three days ahead, as a LocalDate ISO string.
        assertEquals(today.plusDays(3).toString(), store.getLastReviewDay())
        // A stored day one day ahead is still in the future, so no review dialog appears.
        store.updateLastReviewDay(today.plusDays(1).toString())
        start(MainActivity::class.java)
        assertNull(ShadowDialog.getLatestDialog())

        // Once the stored day is today the dialog shows, and the day moves 30 days ahead before
        // the user answers.
        store.updateLastReviewDay(today.toString())
        val main = start(MainActivity::class.java)
        val review = latestDialog()
        assertEquals(app.getString(R.string.rate_app_message), message(review))
        assertEquals(today.plusDays(30).toString(), store.getLastReviewDay())
        press(review, AlertDialog.BUTTON_POSITIVE)
        // The positive button opens the store listing for this package.
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", next(main).dataString)
    }

    @Test
    fun privacyPolicyScreenShowsPolicy() {
        val activity = start(PrivacyPolicyActivity::class.java)
        val web = shadowOf(activity.findViewById<WebView>(R.id.webview))
        // Same raw policy string as the dialog in StartActivity uses.
        assertEquals(app.getString(R.string.privacy_policy_text), web.lastLoadDataWithBaseURL.data)
    }

    @Test
    fun moreAppsRowOpensItsPackage() {
        val activity = start(MoreAppsActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.listApps)
        // Rows follow the order of the more_apps_packages array, so row 0 opens the listing for
        // the array's first package.
        val packages = app.resources.getStringArray(R.array.more_apps_packages)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("https://play.google.com/store/apps/details?id=${packages[0]}", next(activity).dataString)
    }

    @Test
    fun chosenLanguageAppliesToNextActivity() {
        val activity = start(LocalizationActivity::class.java)
        click(activity, R.id.selectLanguageTV)
        // Language row 3 stores Spanish, as the "es" check below shows.
        pick(activity, "SelectLanguage", 3)
        // A device creates each activity with the system configuration, not the application's.
        app.resources.updateConfiguration(Resources.getSystem().configuration, null)
        val nextActivity = start(PermissionActivity::class.java)
        // The new activity still gets the stored language after the application's configuration
        // was reset, so the locale is applied per activity when it is created.
        assertEquals("es", nextActivity.resources.configuration.locales[0].language)
        // The title text comes from the Spanish resources.
        assertEquals("Permisos", nextActivity.findViewById<TextView>(R.id.textView).text.toString())
    }

    @Test
    fun subscriberSkipsConsentAndDeniedNotificationsOpenSettings() {
        // A subscriber sees no consent group and can finish without consent.
        CustomizationHelper.setSubStatus(true, app)
        // When a rationale is due, the notification switch opens the app's notification settings
        // with EXTRA_APP_PACKAGE instead of asking for the permission.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        val activity = start(PermissionActivity::class.java)
        assertFalse(activity.findViewById<View>(R.id.consentGroup).isVisible)
        click(activity, R.id.notification_switch)
        val settings = next(activity)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        click(activity, R.id.finishButton)
        assertEquals(MainActivity::class.java.name, next(activity).component?.className)
    }

    @Test
    fun localizationDialogsPreselectStoredChoices() {
        // Values are stored before the activity starts, so each dialog must read them when it
        // opens.
        CustomizationHelper.setCountry(app, 4)
        CustomizationHelper.setLanguage(app, "pl")
        CustomizationHelper.setFirstDayOfWeek(DayOfWeek.SUNDAY, app)
        CustomizationHelper.setTimeFormat(app, "hh:mm a")
        val activity = start(LocalizationActivity::class.java)
        val views = mapOf("SelectCountry" to R.id.countryTV, "SelectLanguage" to R.id.selectLanguageTV,
            "WeekStart" to R.id.weekStartTV, "TimeFormat" to R.id.timeFormatTV)
        // mapOf keeps insertion order, so the list reads country, language, week start, time
        // format.
        val checked = views.map { (tag, id) ->
            click(activity, id)
            rows(activity, tag).indexOfFirst { it.isChecked }
        }
        // Country index 4 is row 4, "pl" is language row 5, Sunday is week row 1 and "hh:mm a" is
        // format row 1.
        assertEquals(listOf(4, 5, 1, 1), checked)
    }

    @Test
    fun dialogsSurviveRotation() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup()
        click(start.get(), R.id.privacy_policy_btn)
        // recreate() rebuilds the activity from saved state. The policy dialog must come back with
        // its page loaded again.
        start.recreate()
        ShadowLooper.idleMainLooper()
        val policy = start.get().supportFragmentManager
            .findFragmentByTag(PrivacyPolicyDialog::class.java.name + "PrivacyPolicy") as DialogFragment
        val web = shadowOf(policy.dialog!!.findViewById<WebView>(R.id.webview))
        assertEquals(app.getString(R.string.privacy_policy_text), web.lastLoadDataWithBaseURL.data)

        val localization = Robolectric.buildActivity(LocalizationActivity::class.java).setup()
        click(localization.get(), R.id.timeFormatTV)
        localization.recreate()
        // After recreation the reopened list dialog still has its rows and a working listener: row
        // 1 stores "hh:mm a".
        pick(localization.get(), "TimeFormat", 1)
        assertEquals("hh:mm a", CustomizationHelper.getTimeFormat(app))
    }

    @Test
    fun dialogsAfterProcessRestore() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup()
        click(start.get(), R.id.privacy_policy_btn)
        // TestSupport.restore hands back the activity rebuilt from the saved state, where the
        // policy dialog must again show its text.
        val policy = TestSupport.restore(start).supportFragmentManager
            .findFragmentByTag(PrivacyPolicyDialog::class.java.name + "PrivacyPolicy") as DialogFragment
        val web = shadowOf(policy.dialog!!.findViewById<WebView>(R.id.webview))
        assertEquals(app.getString(R.string.privacy_policy_text), web.lastLoadDataWithBaseURL.data)

        // A list dialog has lost its rows and listener: it closes, and its row opens it anew.
        val localization = Robolectric.buildActivity(LocalizationActivity::class.java).setup()
        click(localization.get(), R.id.timeFormatTV)
        val again = TestSupport.restore(localization)
        assertNull(again.supportFragmentManager.findFragmentByTag(PickCheckedDialog::class.java.name + "TimeFormat"))
        click(again, R.id.timeFormatTV)
        pick(again, "TimeFormat", 1)
        assertEquals("hh:mm a", CustomizationHelper.getTimeFormat(app))
    }

    @Test
    fun declinedNotificationPromptLeadsToOverlayPrompt() {
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // Clears the process-wide flag, so the positive press below is what sets it.
        App.displayOverAppsPermissionFlowWasLaunched = false
        val main = start(MainActivity::class.java)
        // A negative answer to the first prompt brings a second prompt. A negative answer to that
        // one moves on to the overlay prompt.
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE)
        val second = latestDialog()
        assertEquals(app.getString(R.string.message_on_dismissed_post_notification), message(second))
        press(second, AlertDialog.BUTTON_NEGATIVE)
        val overlay = latestDialog()
        assertEquals(app.getString(R.string.over_other_apps_permission), message(overlay))
        press(overlay, AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next(main).action)
        assertTrue(App.displayOverAppsPermissionFlowWasLaunched)
    }

    @Test
    fun cancelledBatteryDialogMovesOnToStartScreen() {
        // Battery optimisation is not ignored for this package, so LaunchActivity asks about it
        // first.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, false)
        val launch = start(LaunchActivity::class.java)
        TestSupport.settle()
        val battery = latestDialog()
        assertEquals(app.getString(R.string.battery_optimization_message), message(battery))
        // Cancelling the dialog, as back would, still leads on to StartActivity instead of
        // stopping the launch.
        battery.cancel()
        ShadowLooper.idleMainLooper()
        assertEquals(StartActivity::class.java.name, next(launch).component?.className)
    }
}
