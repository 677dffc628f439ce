/*
 * Runs the app's main calendar screen: a paged month calendar, a list of the chosen day's events,
 * a navigation drawer, a toolbar showing today, and an ad banner. onCreate restores dialog
 * listeners and the selected day, builds the UI, starts sync, alarm and widget work, and observes
 * the current month's events through EventViewModel. Each month scroll re-observes that month; the
 * observer turns the events into a day-to-events map on a worker thread and passes it to the
 * CustomizedDayBinder and the list. Creates, edits and deletes run through dialogs whose listeners
 * write to the event DAO on a new thread, then restart AlarmSchedulerService on the UI thread.
 * CustomizationListener callbacks reapply colors, fonts, week start and ad state when preferences
 * change.
 */
package com.zalrevio.kalendarium.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.zalrevio.kalendarium.App
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.adapter.EventsAdapter
import com.zalrevio.kalendarium.adapter.MenuAdapter
import com.zalrevio.kalendarium.adapter.MenuData
import com.zalrevio.kalendarium.calendar.CustomizedDayBinder
import com.zalrevio.kalendarium.database.DBHelper
import com.zalrevio.kalendarium.database.EventEntity
import com.zalrevio.kalendarium.databinding.ActivityMainBinding
import com.zalrevio.kalendarium.datastore.AppDataStoreUseCase
import com.zalrevio.kalendarium.datastore.AppStore
import com.zalrevio.kalendarium.dialog.ChangeBackgroundColorDialog
import com.zalrevio.kalendarium.dialog.ConfirmEditEventDialog
import com.zalrevio.kalendarium.dialog.CreateEventDialog
import com.zalrevio.kalendarium.dialog.DeleteEventDialog
import com.zalrevio.kalendarium.dialog.EditEventDialog
import com.zalrevio.kalendarium.dialog.ExitDialog
import com.zalrevio.kalendarium.dialog.MonthPickerDialog
import com.zalrevio.kalendarium.dialog.RemoveAdsDialog
import com.zalrevio.kalendarium.sync.AlarmSchedulerService
import com.zalrevio.kalendarium.sync.CheckAlarmWorker
import com.zalrevio.kalendarium.sync.ScheduleAlarmsWorker
import com.zalrevio.kalendarium.sync.StartSyncService
import com.zalrevio.kalendarium.sync.StartSyncServiceOnBothServerDown
import com.zalrevio.kalendarium.util.AdmobHelper
import com.zalrevio.kalendarium.util.Constants
import com.zalrevio.kalendarium.util.CustomizationHelper
import com.zalrevio.kalendarium.util.CustomizationListener
import com.zalrevio.kalendarium.util.FormatUtils
import com.zalrevio.kalendarium.util.PlayBillingClient
import com.zalrevio.kalendarium.util.canDrawOverOtherApps
import com.zalrevio.kalendarium.util.canPostNotification
import com.zalrevio.kalendarium.util.createPermissionRequirementDialog
import com.zalrevio.kalendarium.util.showReviewDialog
import com.zalrevio.kalendarium.viewmodel.EventViewModel
import com.zalrevio.kalendarium.widget.CalendarWidget
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.calendarca.util.ConsentHelper
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.material.navigation.NavigationView
import com.kizitonwose.calendarview.model.CalendarMonth
import java.util.concurrent.TimeUnit
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.YearMonth
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle

/**
 * Also serves as the click listener for the edit-menu icon and as the ad load callback, whose
 * onSuccess records the ad success in CustomizationHelper.
 */
class MainActivity : AppCompatActivity(), CustomizationListener,
    View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, AdmobHelper.AdLoadCallback {

    companion object {
        const val TAG = "MainActivity"

        /**
         * The month the calendar shows. It lives in the companion object, so it outlives any
         * single activity instance: setupCalendar starts from it instead of the current month, and
         * onResume scrolls back to it. setupCalendar, the month scroll listener and jumpToMonth
         * all write it.
         */
        var SelectedMonth: YearMonth? = null

        /**
         * CLEAR_TOP finishes any activities stacked above an existing MainActivity. SINGLE_TOP
         * then hands the intent to that instance's onNewIntent instead of creating a new instance.
         */
        fun startActivity(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(intent)
        }
    }

    private var _binding : ActivityMainBinding? = null
    /**
     * Throws IllegalStateException if read before onCreate inflates the layout.
     */
    private val binding get() = checkNotNull(_binding)
    /**
     * mStartMonth and mEndMonth are the bounds passed to calendarView.setup. setupCalendar and
     * resetupCalendar keep them 12 months either side of a centre month, and scrolling onto either
     * bound moves the window.
     */
    lateinit var mEndMonth: YearMonth
    lateinit var mStartMonth: YearMonth
    /**
     * The date the screen was last drawn for. onResume compares it with the current date to redraw
     * everything after midnight.
     */
    var mToday: LocalDate = LocalDate.now()
    /**
     * The edit entry of the popup menu. observeUserEvent makes it visible only while the user has
     * events.
     */
    var mEditEventsMenuItem: MenuItem? = null
    /**
     * Set when shared text has been stored as an event. The next month scroll then selects today
     * instead of clearing the selection, and resets the flag.
     */
    private var mShareAction = false
    /**
     * The consent result is ignored; the callback is empty.
     */
    private val consentListener = ConsentHelper.OnConsentGatheringCompleteListener { }

    /**
     * The observed month's events, keyed by every day each event covers. observeEvents rebuilds it
     * on a worker thread; the day binder and updateEventsList read it.
     */
    var mDataMap: HashMap<LocalDate, ArrayList<EventEntity>>? = null
    /**
     * The day chosen in the calendar, or null when none is. It is saved across recreation as ISO
     * date text.
     */
    var mSelectedDate: LocalDate? = null
    /**
     * Adapter position of the event whose edit or delete dialog is open. -1 means none, and the
     * dialog listeners do nothing while it is -1.
     */
    private var mEditEventPosition = -1
    var mToolbar: Toolbar? = null
     var vmEvents: EventViewModel? = null
     var mAdapter: EventsAdapter? = null
     var mCustomizationHelper: CustomizationHelper? = null
     var mShowWeekNumberMenuItem: MenuItem? = null
     var mRemoveAdsMenuItem: MenuItem? = null
    private lateinit var navigationRV: RecyclerView
    /**
     * Created on first use in onCreate, when the activity already has its context for AppStore.
     */
    private val appDataStoreUseCase by lazy { AppDataStoreUseCase(AppStore(this)) }
    /**
     * Assigned in onCreate after setDrawerNav. setDrawerNav reads it only inside click callbacks,
     * which run later.
     */
    lateinit var drawer: DrawerLayout

    /**
     * Kept as a field so onCreate can reattach the same listener to a MonthPickerDialog that the
     * fragment manager restored.
     */
    private val mpfListener = object : MonthPickerDialog.OnClickListener {
        override fun onSubmit(month: Int, year: Int) {
            jumpToMonth(month, year)
        }
    }

    /**
     * Saves through updateEvents: updateAll false replaces one occurrence, true regenerates the
     * whole series. Afterwards it runs the permission prompt chain. The dialog is registered under
     * CreateEventDialog's class name as its tag.
     */
    private fun showEditDialog(event: EventEntity, updateAll: Boolean) {
        EditEventDialog(event, updateAll, object : EditEventDialog.OnClickListener {
            override fun onSubmit(eventEntity: EventEntity, updateAll: Boolean) {
                updateEvents(eventEntity, updateAll)
                checkPostNotificationAndDisplayOverAppsPermissions()
            }

        }).show(supportFragmentManager, CreateEventDialog::class.java.name)
    }

    /**
     * When the user answers ConfirmEditEventDialog, looks up the event at mEditEventPosition and
     * opens the edit dialog with editAllEvents as updateAll. Nothing happens if there is no
     * adapter, the position is -1, or the adapter returns null.
     */
    private var confirmEditEventListener: ConfirmEditEventDialog.OnClickListener =
            object : ConfirmEditEventDialog.OnClickListener {
        override fun onSubmit(editAllEvents: Boolean) {
            if (mAdapter != null && mEditEventPosition > -1) {
                mAdapter?.getEvent(mEditEventPosition)?.let {
                    showEditDialog(it, editAllEvents)
                }
            }
        }
    }

    /**
     * Only values that are set are saved: the position when above -1, and the selected day as ISO
     * local date text. onCreate restores each only when its key is present.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mEditEventPosition > -1) {
            outState.putInt("editEventPosition", mEditEventPosition)
        }
        if (mSelectedDate != null) {
            outState.putString("selectedDate", mSelectedDate?.format(DateTimeFormatter.ISO_LOCAL_DATE))
        }
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        return super.onCreateView(name, context, attrs)
    }

    override fun onCreateView(
        parent: View?,
        name: String,
        context: Context,
        attrs: AttributeSet
    ): View? {
        return super.onCreateView(parent, name, context, attrs)
    }

    /**
     * ExitDialog replaces leaving only when the exit-dialog preference is on, there is no
     * subscription, no reward is active and banners are enabled. Any other combination falls back
     * to the default back handling.
     */
    override fun onBackPressed() {
        val context: Context = this
        if (CustomizationHelper.shouldShowExitDialog(context) &&
            !CustomizationHelper.getSubStatus(context) && !CustomizationHelper.isRewardActive(context) &&
                CustomizationHelper.isBannerEnabled(context)) {
            ExitDialog.getInstance().show(supportFragmentManager, ExitDialog::class.java.name)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * On a new thread, deleteAll removes every event that shares the chosen event's
     * repeat_event_id; otherwise only that event is removed. A null repeat_event_id with deleteAll
     * removes nothing. Alarms are rescheduled on the UI thread in every case, even when no row was
     * deleted.
     */
    private var confirmDeleteListener: DeleteEventDialog.OnClickListener =
        object : DeleteEventDialog.OnClickListener {
            override fun onSubmit(deleteAll: Boolean) {
                Thread {
                    if (mAdapter != null && mEditEventPosition > -1) {
                        mAdapter?.getEvent(mEditEventPosition)?.let { event ->
                            if (deleteAll) {
                                event.repeat_event_id?.let {
                                    DBHelper.getInstance(this@MainActivity)?.DB?.eventDAO()
                                        ?.deleteAllRecurringEventsBy(it)
                                }
                            } else {
                                DBHelper.getInstance(this@MainActivity)?.DB?.eventDAO()?.deleteSingleEvent(event)
                            }
                        }
                    }
                    runOnUiThread {
                        AlarmSchedulerService.startService(this@MainActivity)
                    }
                }.start()
            }
        }
    /**
     * The two choices are handled independently, so one submit can start a rewarded ad, a
     * subscription purchase, both or neither.
     */
    private val removeAdsListener = object : RemoveAdsDialog.OnClickListener {
        override fun onSubmit(removeAds: Boolean, watchVideoAd: Boolean) {
            handleRewardedAd(watchVideoAd)
            handleRemoveAds(removeAds)
        }
    }

    /**
     * True when the stored version code is empty or differs from the literal onCreate writes. It
     * gates the first-run permission prompts.
     */
    private var isFreshlyInstalledOrUpgraded = false

    /**
     * Returns a rounded rectangle filled with color. The eight radii are x/y pairs for the four
     * corners, each 3 pixels.
     */
    private fun getRippleMask(color: Int): ShapeDrawable {
        val outerRadius = floatArrayOf(3f, 3f, 3f, 3f, 3f, 3f, 3f, 3f)
        val r = RoundRectShape(outerRadius, null, null)
        val shapeDrawable = ShapeDrawable(r)
        shapeDrawable.paint.color = color
        return shapeDrawable
    }

    /**
     * Order matters here. The theme is set before the layout is inflated so the views take its
     * attributes. setupCalendar installs the CustomizedDayBinder that the events observer later
     * casts and fills, and setupEventsList creates the adapter that updateEventsList writes to.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appVcode = appDataStoreUseCase. getVersionCode()
        // Any stored code other than the literal written at the end of onCreate counts as a fresh
        // install or upgrade.
        isFreshlyInstalledOrUpgraded = appVcode.isEmpty() || appVcode != "56"
        // A recreated activity keeps its intent, whose share was already saved.
        if (savedInstanceState == null) handleShareAction(intent)
        // Dialog fragments that survived recreation come back without their listener fields. Each
        // one found by its tag gets its listener set again, so its buttons keep reaching this
        // activity.
        if (savedInstanceState != null) {
            val fm = supportFragmentManager.findFragmentByTag(MonthPickerDialog::class.java.name)
            if (fm != null)
                (fm as MonthPickerDialog).setListener(mpfListener)
            val fmc = supportFragmentManager.findFragmentByTag(ConfirmEditEventDialog::class.java.name)
            if (fmc != null)
                (fmc as ConfirmEditEventDialog).setListener(confirmEditEventListener)
            if (savedInstanceState.containsKey("editEventPosition"))
                mEditEventPosition = savedInstanceState.getInt("editEventPosition")
            val fmd = supportFragmentManager.findFragmentByTag(DeleteEventDialog::class.java.name)
            if (fmd != null)
                (fmd as DeleteEventDialog).setListener(confirmDeleteListener)
            val removeAdsDialogInstance =
                supportFragmentManager.findFragmentByTag(RemoveAdsDialog::class.java.name)
            removeAdsDialogInstance?.let {
                (it as RemoveAdsDialog).setListener(removeAdsListener)
            }
            if (savedInstanceState.containsKey("selectedDate"))
                // Parses the ISO text written by onSaveInstanceState.
                mSelectedDate = LocalDate.parse(savedInstanceState.getString("selectedDate"),
                DateTimeFormatter.ISO_LOCAL_DATE)
        }

        val context: Context = this
        setTheme(CustomizationHelper.getCurrentThemeResId(context))
        _binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        mCustomizationHelper = CustomizationHelper(this, this)
        // Consent is requested only when the consent preference is on and the user has no
        // subscription.
        if (CustomizationHelper.isConsentShow(context) && !CustomizationHelper.getSubStatus(context)) {
            ConsentHelper().requestInfo(this, consentListener)
        }
        // The view model is scoped to this activity, so it survives configuration changes.
        vmEvents = ViewModelProviders.of(this).get(EventViewModel::class.java)
        // Paired with unregisterPrefListener in onDestroy.
        mCustomizationHelper?.registerPrefListener()
        setupSystemProcesses()
        ScheduleAlarmsWorker.enqueueAlarmScheduleRequest(this)
        mToolbar = findViewById(R.id.toolbar)
        navigationRV = findViewById(R.id.navigation_rv)
        findViewById<ImageView>(R.id.edit_menu).setOnClickListener(this)
        binding.appBarMain.listEvents.isNestedScrollingEnabled = false
        setupToolbar()
        setupWeekDaysHeader()
        setupCalendar()
        setupEventsList()
        // The first observation uses the current month, whatever SelectedMonth is. Later month
        // scrolls replace it through the scroll listener.
        val month = YearMonth.of(LocalDate.now().year, LocalDate.now().monthValue)
        observeEvents(month)
        setupAdmobHelper()
        invalidateOptionsMenu()
        setupAlarmCheckWorker()
        setDrawerNav()
        val locale = Constants.currentCountry()
        // Full weekday, day, month name and year, in the locale returned by
        // Constants.currentCountry.
        var formatter = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale)
        val text = LocalDate.now().format(formatter)
        binding.appBarMain.currentDateTitle.text = text
        val fontColor = CustomizationHelper.getFontColor(context)
        binding.appBarMain.currentDateTitle.setTextColor(fontColor)
        binding.appBarMain.topMonthTitle.setTextColor(fontColor)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        // The toolbar becomes the action bar again here, now wired to the drawer toggle. The home
        // indicator is replaced with the settings drawable, and syncState matches the toggle icon
        // to the drawer's current open state.
        setSupportActionBar(toolbar)
        drawer = findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        supportActionBar?.setHomeButtonEnabled(true)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.settings)
        drawer.addDrawerListener(toggle)
        toggle.syncState()
        checkInAppReviewDay()
        setupAdmobHelper()
        // Runs only on a fresh install or upgrade. After starting the permission prompts it stores
        // the version code, so later launches skip this block.
        if (isFreshlyInstalledOrUpgraded) {
            checkPostNotificationAndDisplayOverAppsPermissions()
            appDataStoreUseCase.updateVersionCode("56")
        }
    }

    /**
     * Intents delivered to the running instance, as startActivity's SINGLE_TOP flag allows, are
     * checked for shared text too.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleShareAction(intent)
    }

    /**
     * Acts only on ACTION_SEND with a MIME type of exactly text/plain; a null intent, other
     * actions and other types are ignored.
     */
    private fun handleShareAction(intent: Intent?) {
        if (intent == null) {
            return
        }
        if (Intent.ACTION_SEND == intent.action && intent.type != null) {
            if ("text/plain" == intent.type) {
                handleSendText(intent)
            }
        }
    }

    /**
     * The remove-ads action is hidden for subscribers; onSubStatusChanged updates its visibility
     * later.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        mRemoveAdsMenuItem = menu?.findItem(R.id.actionRemoveAds)
        mRemoveAdsMenuItem?.isVisible = !CustomizationHelper.getSubStatus(this)
        return true
    }

    /**
     * On the first launch, the first review prompt is scheduled three days ahead. On later
     * launches, once today reaches the stored day, the review dialog is shown and the next prompt
     * is moved 30 days on. Example: a first launch on day D stores D+3; a launch on D+5 shows the
     * dialog and stores D+35. Days are stored with LocalDate.toString and read back with
     * LocalDate.parse.
     */
    private fun checkInAppReviewDay() {
        if (appDataStoreUseCase.isAppFirstLaunch()) {
            Log.i(TAG, "checkInAppReviewDay: FIRST")
            appDataStoreUseCase.updateFirstLaunch()
            appDataStoreUseCase.updateLastReviewDay(LocalDate.now().plusDays(3).toString())
        } else {
            Log.i(TAG, "checkInAppReviewDay: OTHER")
            val appLaunchLastDay = LocalDate.parse(appDataStoreUseCase.getLastReviewDay())
            val current = LocalDate.now()
            if (current.isEqual(appLaunchLastDay) || current.isAfter(appLaunchLastDay)) {
                showReviewDialog(this, applicationContext)
                appDataStoreUseCase.updateLastReviewDay(current.plusDays(30).toString())
            }
        }
    }

    /**
     * Registered as a field because the activity result API needs registration before the activity
     * starts. Returning from the notification settings screen, whatever the result, continues to
     * the overlay permission check.
     */
    private val pushNotificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        checkDisplayOverAppsPermission()
    }


    /**
     * First step of the permission chain. If notifications are blocked and this prompt was never
     * shown, it is shown once; the flag is stored as soon as the dialog appears, so dismissing it
     * still counts. The first callback opens a follow-up dialog, the second opens this app's
     * notification settings. In every other case it moves straight to the overlay check.
     */
    private fun checkPostNotificationAndDisplayOverAppsPermissions() {
        val context: Context = this
        if (!canPostNotification(context) && !appDataStoreUseCase.isNotificationDisplayed()) {
            context.createPermissionRequirementDialog(
                R.string.app_name,
                R.string.message_post_notification,
                R.string.don_t_show_again,
                R.string.settings,
                { secondaryPermissionRequirementDialogForPostNotification() },
                {
                    Intent(
                        Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                    ).putExtra(
                            Settings.EXTRA_APP_PACKAGE,
                            packageName
                        ).apply {
                            pushNotificationPermissionLauncher.launch(this)
                        }
                }
            ).show()
            appDataStoreUseCase.setIsNotificationDisplayed(true)
        } else {
            checkDisplayOverAppsPermission()
        }
    }

    /**
     * Follow-up after the first notification prompt is declined. Its first callback continues to
     * the overlay check. Its second opens the notification settings through the same launcher,
     * whose result also ends in the overlay check.
     */
    private fun secondaryPermissionRequirementDialogForPostNotification() {
        val context: Context = this
        context.createPermissionRequirementDialog(
            R.string.app_name,
            R.string.message_on_dismissed_post_notification,
            R.string.don_t_want_post_notification,
            R.string.want_post_notification,
            { checkDisplayOverAppsPermission() },
            {
                Intent(
                    Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                ).putExtra(
                        Settings.EXTRA_APP_PACKAGE,
                        packageName
                    ).apply {
                        pushNotificationPermissionLauncher.launch(this)
                    }
            }
        ).show()
    }

    /**
     * Asks for the draw-over-other-apps permission at most once, with the same show-once flag
     * pattern as the notification prompt. The settings path marks
     * App.displayOverAppsPermissionFlowWasLaunched before opening the overlay permission screen
     * for this package. Nothing is shown when the permission is already granted or the prompt was
     * shown before.
     */
    private fun checkDisplayOverAppsPermission() {
        val context: Context = this
        if (!canDrawOverOtherApps(context) && !appDataStoreUseCase.isOverAppsPermissionDisplayed()) {
            context.createPermissionRequirementDialog(
                R.string.app_name,
                R.string.over_other_apps_permission,
                R.string.don_t_show_again,
                R.string.settings,
                { secondaryPermissionRequirementDialogForAlarm() },
                {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        android.net.Uri.parse("package:$packageName")
                    )
                    App.displayOverAppsPermissionFlowWasLaunched = true
                    startActivity(intent)
                }
            ).show()
            appDataStoreUseCase.setIsOverAppsPermissionDisplayed(true)
        }
    }

    /**
     * Last dialog of the chain. The decline callback does nothing; the accept callback opens the
     * overlay settings the same way checkDisplayOverAppsPermission does.
     */
    private fun secondaryPermissionRequirementDialogForAlarm() {
        this.createPermissionRequirementDialog(
            R.string.app_name,
            R.string.message_on_dismissed_alarm,
            R.string.don_t_need_alarm,
            R.string.need_alarm,
            { -> },
            {
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    android.net.Uri.parse("package:$packageName")
                )
                App.displayOverAppsPermissionFlowWasLaunched = true
                startActivity(intent)
            }
        ).show()
    }

    /**
     * Turns shared text into a one-off event for today at the current time and inserts it on a new
     * thread, then reschedules alarms on the UI thread. A missing text extra is ignored.
     * mShareAction makes the next month scroll select today.
     */
    private fun handleSendText(intent: Intent) {
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { title ->
            formEvent(title)?.let { entity ->
                Thread {
                    mShareAction = true
                    DBHelper.getInstance(this)?.DB?.eventDAO()?.insert(entity)
                    runOnUiThread {
                        AlarmSchedulerService.startService(this)
                    }
                }.start()
            }
        }
    }

    /**
     * The click handler switches on list index, so the order of navitems must match the when
     * branches below. The week-number item is labelled with the action it will take, and the label
     * is refreshed after each toggle.
     */
    private fun setDrawerNav() {
        val navitems = listOf(
            MenuData(R.string.home, R.drawable.ic_home),
            MenuData(getWeekNumberTitle(), R.drawable.ic_date_range),
            MenuData(R.string.settings, R.drawable.ic_settings),
            MenuData(R.string.create_event, R.drawable.ic_create_event),
            MenuData(R.string.edit_event, R.drawable.ic_edit_event),
            MenuData(R.string.change_color_theme, R.drawable.ic_change_color_theme),
            MenuData(R.string.remove_ads_menu, R.drawable.ic_remove_ads),
            MenuData(R.string.more_apps, R.drawable.ic_more_apps),
            MenuData(R.string.privacy_policy_menu, R.drawable.ic_privacy_policy)
        )
        val menuAdapter = MenuAdapter.instance(navitems)
        menuAdapter.itemClickListener { index ->
            when(index) {
                0 -> drawer.close()
                1 -> {
                    // Flips the stored preference, then relabels the item with the opposite
                    // action.
                    val showWeekNumber = CustomizationHelper.getShowWeekNumber(this)
                    CustomizationHelper.setShowWeekNumber(!showWeekNumber, this)
                    menuAdapter.updateWeekNumberMenuTitle(getWeekNumberTitle())
                    drawer.close()
                }
                2 -> {
                    SettingsActivity.startActivity(this)
                    drawer.close()
                }
                3 -> {
                    addEvent()
                    drawer.close()
                }
                4 -> {
                    EventsActivity.startActivity(this)
                    drawer.close()
                }
                5 -> {
                    ChangeBackgroundColorDialog.getInstance(R.string.title_select_background_color)
                        .show(supportFragmentManager, "ChangeBackgroundColorDialog")
                    drawer.close()
                }
                // The remove-ads and privacy items leave the drawer open; every other branch
                // closes it.
                6 -> RemoveAdsDialog.getInstance(removeAdsListener)
                    .show(supportFragmentManager, RemoveAdsDialog::class.java.name)
                7 -> {
                    // If no app can open the first store page, the developer listing is tried
                    // instead. Other exceptions are only printed.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zalrevio.kalendarium")))
                    }catch (e: ActivityNotFoundException){
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Akstar+Mobile")))
                    }catch (ex: Exception){
                        ex.printStackTrace()
                    }
                    drawer.close()
                }
                8 -> PrivacyPolicyActivity.startActivity(this)
                else -> {}
            }
        }
        val layoutManager = LinearLayoutManager(this)
        navigationRV.layoutManager = layoutManager
        navigationRV.adapter = menuAdapter
    }

    /**
     * Builds a non-repeating event titled with the shared text. It passes today as both the begin
     * and end date, the current time, REPEAT_NONE, and null for the remaining fields.
     */
    private fun formEvent(title: String) : EventEntity? {
        val beginDate = LocalDate.now()
        val time = LocalTime.now()
        if (title != null && time != null) {
            return EventEntity.getUserManualEventFrom(
                title,
                beginDate,
                beginDate,
                time,
                null,
                EventEntity.REPEAT_NONE,
                null,
                null
            )
        }
        return null
    }

    private var mAdmobHelper: AdmobHelper? = null
    private fun setupAdmobHelper() {
        mAdmobHelper = AdmobHelper.getInstance(this)
        mAdmobHelper?.setAdLoadCallback(this)
    }

    /**
     * Empties the container, then asks AdmobHelper for a banner sized to the container's width in
     * dp. A banner still attached to another parent is detached first, because addView throws for
     * a view that already has a parent. If AdmobHelper returns null, the container stays empty.
     */
    private fun setupBannerView(isCollapsible: Boolean) {
        binding.appBarMain.adBannerContainer.removeAllViews()
        val adWidth = getBannerWidth()
        val view = mAdmobHelper?.getBannerView(adWidth, this, isCollapsible)
        if (view != null) {
            val parent = view.parent
            if (parent != null) {
                (parent as? ViewGroup)?.removeView(view)
            }
            binding.appBarMain.adBannerContainer.addView(view)
        }
    }

    /**
     * Converts the container width from pixels to density-independent pixels and truncates the
     * result. Example: 1080 px at density 2.75 gives 392.
     */
    private fun getBannerWidth(): Int {
        val display = windowManager.defaultDisplay

        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = binding.appBarMain.adBannerContainer.width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        return (adWidthPixels / density).toInt()
    }

    override fun onDestroy() {
        mCustomizationHelper?.unregisterPrefListener()
        super.onDestroy()
    }

    /**
     * Each resume refreshes the subscription status and rebuilds the banner. If the day has
     * changed since the screen was drawn, titles, calendar and today's cell are redrawn and the
     * widget is notified. Otherwise the calendar scrolls back to SelectedMonth.
     */
    override fun onResume() {
        super.onResume()
        PlayBillingClient.getInstance(getApplication())?.checkSubscriptionStatus()
        val isCollapsible = (getApplication() as App).isCollapsible
        setupBannerView(isCollapsible)
        val now = LocalDate.now()
        if (mToday != now) {
            updateToolbarTitle()
            updateDateTitle()
            setupCalendar()
            // Reads the previous mToday to redraw both the old and the new today cell, and stores
            // the new date itself.
            updateTodayOnCalendar()

            mToday = now
            CalendarWidget.notifyWidgetDataChanged(this)
        } else {
            SelectedMonth?.let {
                binding.appBarMain.calendarView.scrollToMonth(it)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // The callback is added here and removed in onStop, so banner create and destroy events
        // only reach a started activity.
        mAdmobHelper?.addAdmobHelperCallback(mAdmobHelperCallback)
        updateRewardedAdStatus()
    }

    override fun onStop() {
        // Removed before super.onStop, to match its registration after super.onStart.
        mAdmobHelper?.removeAdmobHelperCallback(mAdmobHelperCallback)
        super.onStop()
    }

    /**
     * Each popup opening calls this, so earlier observers are removed first to keep only one. The
     * edit item is shown only when the user-event list is non-empty; a null list counts as empty.
     */
    private fun observeUserEvent() {
        vmEvents?.getUserEvents()?.removeObservers(this)
        vmEvents?.getUserEvents()?.observe(this, Observer { events ->
            mEditEventsMenuItem?.isVisible = events?.isNotEmpty() ?: false
        })
    }

    /**
     * Switches the observed month. Previous observers are cleared, and each emission builds the
     * day map on a worker thread. On the UI thread the map goes to the day binder, the month is
     * redrawn, and mSelectedDate is reselected, which also refreshes the list. A null list clears
     * the existing map instead of replacing it.
     */
    private fun observeEvents(month: YearMonth) {
        vmEvents?.clearPreviousObservers(this)
        vmEvents?.getEventsForMonth(month)?.observe(this, Observer { eventDataList ->
            Thread {
                if (eventDataList != null) {
                    mDataMap = buildMap(eventDataList)
                } else {
                    mDataMap?.clear()
                }
                runOnUiThread {
                    (binding.appBarMain.calendarView.dayBinder as CustomizedDayBinder).setDataMap(mDataMap)
                    binding.appBarMain.calendarView.notifyMonthChanged(month)
                    selectDate(mSelectedDate)
                }
            }.start()
        })
    }

    /**
     * Lists each event under every day from start_date to end_date inclusive. Example: an event
     * from the 30th of a 31-day month to the 2nd of the next month appears under four days. Events
     * missing either date, or ending before they start, are left out.
     */
    private fun buildMap(eventDataList: List<EventEntity>) : HashMap<LocalDate, ArrayList<EventEntity>> {
        val dataMap = hashMapOf<LocalDate, ArrayList<EventEntity>>()
        for (eventData in eventDataList) {
            val beginDate = eventData.start_date
            val endDate = eventData.end_date
            if (beginDate != null && endDate != null) {
                if ((beginDate == endDate) || (endDate.isAfter(beginDate))) {
                    var date: LocalDate = beginDate
                    while (date == endDate || date.isBefore(endDate)) {
                        if (dataMap.containsKey(date)) {
                            dataMap[date]?.add(eventData)
                        } else {
                            dataMap[date] = arrayListOf<EventEntity>()
                            dataMap[date]?.add(eventData)
                        }
                        date = date.plusDays(1)
                    }
                }
            }
        }
        return dataMap
    }

    private fun updateRewardedAdStatus() {
        CustomizationHelper.updateRewardWatchedStatus(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The search action opens the month picker, and remove-ads opens its dialog; any other item
     * returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
          R.id.actionSearch -> {
              MonthPickerDialog.getInstance(mpfListener).show(supportFragmentManager, MonthPickerDialog::class.java.name)
              return true
          }
          R.id.actionRemoveAds -> {
            RemoveAdsDialog.getInstance(removeAdsListener).show(supportFragmentManager, RemoveAdsDialog::class.java.name)
            return true
          }
          else -> {
              return false
          }
        }
    }

    /**
     * The reward is recorded only in the earned-reward callback, not when the ad is merely shown.
     */
    private fun handleRewardedAd(watchVideoAd: Boolean) {
        if (watchVideoAd) {
            mAdmobHelper?.showRewardedAd(this, object : OnUserEarnedRewardListener {
                override fun onUserEarnedReward(rewardItem: RewardItem) {
                    Log.d(TAG, "User earned a reward!")
                    CustomizationHelper.setRewardWatched(this@MainActivity)
                }
            })
        }
    }

    /**
     * Starts the subscription purchase; text passed to the callback is shown as a long toast.
     */
    private fun handleRemoveAds(removeAds: Boolean) {
        if (removeAds) {
            PlayBillingClient.getInstance(getApplication())?.buySubscription(this) {
                    exc -> Toast.makeText(this, exc, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Enqueues the sync work, starts the widget update alarm and refreshes the widget. While admin
     * events have not been fetched, the fallback sync work is enqueued as well. Runs again on
     * every country change.
     */
    private fun setupSystemProcesses() {
        val context: Context = this
        StartSyncService.enqueueUpdateWorkRequest(context)
        AlarmSchedulerService.startWidgetUpdateAlarm(context)
        CalendarWidget.notifyWidgetDataChanged(context)
        if (!CustomizationHelper.getFetchAdminEventsStatus(context)) {
            StartSyncServiceOnBothServerDown.enqueueUpdateWorkRequest(context)
        }
    }
    private fun setupToolbar() {
        setSupportActionBar(mToolbar)

        updateToolbarTitle()
        updateToolbarFont()
    }

    /**
     * Applies the font color to the title and subtitle, and the preferred font family to every
     * TextView currently inside the toolbar. Text views the toolbar creates later are not covered
     * until this runs again.
     */
    private fun updateToolbarFont() {
        val context: Context = this
        val themeColor = CustomizationHelper.getFontColor(context)
        mToolbar?.setTitleTextColor(themeColor)
        mToolbar?.setSubtitleTextColor(themeColor)
        val fontFamily = CustomizationHelper.getFontPref(context)
        val tp = Typeface.create(fontFamily, Typeface.NORMAL)
        val toolbar: Toolbar? = mToolbar
        if (toolbar != null) {
            val childCount: Int = toolbar.getChildCount()
            for (i in 0 until childCount) { val v = toolbar.getChildAt(i)
                if (v is TextView) {
                    v.setTypeface(tp)
                }
            }
        }
    }

    /**
     * In portrait, the weekday is the title and the formatted date the subtitle. In any other
     * orientation both go in the title as "Weekday, date" and the subtitle is emptied.
     */
    private fun updateToolbarTitle() {
        val locale = Constants.currentCountry()
        val toolbarDate = LocalDate.now()
        val dayOfWeek = toolbarDate.format(DateTimeFormatter.ofPattern("EEEE", locale))
        val todayStr= toolbarDate.format(DateTimeFormatter.ofPattern(FormatUtils.getToolbarDateFormatPattern(), locale))
        val configuration = resources.configuration
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            supportActionBar?.title = FormatUtils.firstLetterUpperCase(dayOfWeek)
            supportActionBar?.subtitle = todayStr
        } else {
            supportActionBar?.title = FormatUtils.firstLetterUpperCase(dayOfWeek) + ", " + todayStr
            supportActionBar?.subtitle = ""
        }
    }

    /**
     * The seven header cells start from Monday when that is the chosen first day; any other first
     * day gets the Sunday-first order. Each name is the short form in the country locale with its
     * first letter capitalized.
     */
    private fun setupWeekDaysHeader() {
        val context: Context = this
        val firstDayOfWeek = CustomizationHelper.getFirstDayOfWeek(context)
        val daysOfTheWeek: MutableList<String> = ArrayList<String>(7)
        val locale = Constants.currentCountry()
        if (firstDayOfWeek == DayOfWeek.MONDAY) {
            daysOfTheWeek.add(0, FormatUtils.firstLetterUpperCase(
                DayOfWeek.MONDAY.getDisplayName(TextStyle.SHORT, locale)))
            daysOfTheWeek.add(1, FormatUtils.firstLetterUpperCase(
                DayOfWeek.TUESDAY.getDisplayName(TextStyle.SHORT, locale)))
            daysOfTheWeek.add(2, FormatUtils.firstLetterUpperCase(
                DayOfWeek.WEDNESDAY.getDisplayName(TextStyle.SHORT, locale)))
            daysOfTheWeek.add(3, FormatUtils.firstLetterUpperCase(
                DayOfWeek.THURSDAY.getDisplayName(TextStyle.SHORT, locale)))
            daysOfTheWeek.add(4, FormatUtils.firstLetterUpperCase(
                DayOfWeek.FRIDAY.getDisplayName(TextStyle.SHORT, locale)))
            daysOfTheWeek.add(5, FormatUtils.firstLetterUpperCase(
                DayOfWeek.SATURDAY.getDisplayName(TextStyle.SHORT, locale)))
            daysOfTheWeek.add(6, FormatUtils.firstLetterUpperCase(
                DayOfWeek.SUNDAY.getDisplayName(TextStyle.SHORT, locale)))
        } else {
            daysOfTheWeek.add(0, FormatUtils.firstLetterUpperCase(
                DayOfWeek.SUNDAY.getDisplayName(TextStyle.SHORT, locale)))
            daysOfTheWeek.add(1, FormatUtils.firstLetterUpperCase(
                DayOfWeek.MONDAY.getDisplayName(TextStyle.SHORT, locale)))
            daysOfTheWeek.add(2, FormatUtils.firstLetterUpperCase(
                DayOfWeek.TUESDAY.getDisplayName(TextStyle.SHORT, locale)))
            daysOfTheWeek.add(3, FormatUtils.firstLetterUpperCase(
                DayOfWeek.WEDNESDAY.getDisplayName(TextStyle.SHORT, locale)))
            daysOfTheWeek.add(4, FormatUtils.firstLetterUpperCase(
                DayOfWeek.THURSDAY.getDisplayName(TextStyle.SHORT, locale)))
            daysOfTheWeek.add(5, FormatUtils.firstLetterUpperCase(
                DayOfWeek.FRIDAY.getDisplayName(TextStyle.SHORT, locale)))
            daysOfTheWeek.add(6, FormatUtils.firstLetterUpperCase(
                DayOfWeek.SATURDAY.getDisplayName(TextStyle.SHORT, locale)))
        }
        binding.appBarMain.day1Title.text = daysOfTheWeek[0]
        binding.appBarMain.day2Title.text = daysOfTheWeek[1]
        binding.appBarMain.day3Title.text = daysOfTheWeek[2]
        binding.appBarMain.day4Title.text = daysOfTheWeek[3]
        binding.appBarMain.day5Title.text = daysOfTheWeek[4]
        binding.appBarMain.day6Title.text = daysOfTheWeek[5]
        binding.appBarMain.day7Title.text = daysOfTheWeek[6]
        setWeekDaysHeaderTextColor(CustomizationHelper.getFontColor(context))
    }
    private fun setWeekDaysHeaderTextColor(textColor: Int) {
        binding.appBarMain.day1Title.setTextColor(textColor)
        binding.appBarMain.day2Title.setTextColor(textColor)
        binding.appBarMain.day3Title.setTextColor(textColor)
        binding.appBarMain.day4Title.setTextColor(textColor)
        binding.appBarMain.day5Title.setTextColor(textColor)
        binding.appBarMain.day6Title.setTextColor(textColor)
        binding.appBarMain.day7Title.setTextColor(textColor)
    }

    /**
     * A new binder over the current mDataMap whose day taps go to selectDate. Callers that install
     * it apply their own setting (font color, week number, week start) to it afterwards.
     */
    private fun getDefaultDayBinder() : CustomizedDayBinder {
        return CustomizedDayBinder(this,
            mDataMap,
            object : CustomizedDayBinder.OnSelectDateListener{
            override fun onSelectDate(localDate: LocalDate) {
                selectDate(localDate)
            }
        })
    }

    /**
     * Installs a fresh day binder, sets up a 25-month window (12 months either side of
     * SelectedMonth, or of the current month), scrolls to it, and applies the header, background
     * color and image. The scroll listener then keeps SelectedMonth and the header in step, moves
     * the window at its edges, re-observes that month's events and clears the selection.
     */
    private fun setupCalendar() {
        val context: Context = this
        val firstDayOfWeek = CustomizationHelper.getFirstDayOfWeek(context)
        binding.appBarMain.calendarView.dayBinder = getDefaultDayBinder()
        val currentMonth = SelectedMonth ?: YearMonth.now()
        mStartMonth = currentMonth.minusMonths(12)
        mEndMonth = currentMonth.plusMonths(12)
        binding.appBarMain.calendarView.setup(mStartMonth, mEndMonth, firstDayOfWeek)
        SelectedMonth = currentMonth
        binding.appBarMain.calendarView.scrollToMonth(currentMonth)
        updateMonthHeaderText(currentMonth)
        setBackColorChanged(CustomizationHelper.getBackgroundColor(context))
        setCalendarImageBg()

        binding.appBarMain.calendarView.monthScrollListener = { calendarMonth ->
            SelectedMonth = calendarMonth.yearMonth
            updateMonthHeaderText(calendarMonth.yearMonth)
            changeMonthArrayIfNeeded(calendarMonth)
            observeEvents(calendarMonth.yearMonth)

            if (mShareAction) {
                selectDate(LocalDate.now())
                mShareAction = false
            } else {
                selectDate(null)
            }
        }
    }

    /**
     * A chosen image is loaded with Glide, center-cropped. Without one, the view is cleared and
     * the default image resource, if there is one, is shown.
     */
    private fun setCalendarImageBg() {
        val uri = CustomizationHelper.getBackgroundImage(this)
        uri?.let {
            Glide.with(this)
                .setDefaultRequestOptions(RequestOptions.centerCropTransform())
                .load(uri)
                .into(binding.appBarMain.imageCalendarBg)
        }
        if (uri == null) {
            binding.appBarMain.imageCalendarBg.setImageBitmap(null)
            val imageResourceId = CustomizationHelper.getBackgroundImageDefault(this)
            imageResourceId?.let {
                binding.appBarMain.imageCalendarBg.setImageResource(it)
            }
        }
    }

    /**
     * The dialog opens on the selected day, or on mToday when none is selected. On submit, the
     * event is expanded into its recurring occurrences and all are inserted on a new thread before
     * alarms are rescheduled. The permission prompts start at once, without waiting for the
     * insert.
     */
    private fun addEvent() {
        CreateEventDialog.getInstance(
            mSelectedDate ?: mToday,
            object : CreateEventDialog.OnClickListener {
                override fun onSubmit(event: EventEntity) {
                    Thread {
                        val events = EventEntity.getRecurringEventsFrom(event)
                        DBHelper.getInstance(this@MainActivity)?.DB?.eventDAO()?.insertAll(
                            events.toList()
                        )

                        runOnUiThread {
                            AlarmSchedulerService.startService(this@MainActivity)
                        }
                    }.start()
                    checkPostNotificationAndDisplayOverAppsPermissions()
                }
            }
        )
            .show(supportFragmentManager, CreateEventDialog::class.java.name)
    }

    /**
     * Scrolling onto the first or last month of the window re-centres the window on that month.
     * Example: a window from M-12 to M+12 becomes M to M+24 when M+12 is reached.
     */
    private fun changeMonthArrayIfNeeded(calendarMonth: CalendarMonth) {
        val month = calendarMonth.yearMonth
        if (month == mStartMonth || month == mEndMonth) {
            resetupCalendar(month)
        }
    }
    /**
     * Redraws yesterday's cell and today's cell so the today marking moves.
     */
    private fun updateTodayOnCalendar() {
        val previousToday = mToday
        mToday = LocalDate.now()
        binding.appBarMain.calendarView.notifyDateChanged(previousToday)
        binding.appBarMain.calendarView.notifyDateChanged(mToday)
    }

    /**
     * Editing an event that has both bi-weekly days set goes straight to editing the whole series.
     * Other events first go through ConfirmEditEventDialog, which is told whether the event
     * recurs. Deleting always asks through DeleteEventDialog. Both paths store the adapter
     * position for the dialog listeners.
     */
    private fun setupEventsList() {
        mAdapter = EventsAdapter(object : EventsAdapter.OnEventClickListener {
            override fun onEditEvent(event: EventEntity?, position: Int) {
                event?.let{
                    mEditEventPosition = position
                    if (it.biWeeklyFirstDay != null && it.biWeeklySecondDay != null) {
                        showEditDialog(it, true)
                    } else {
                        ConfirmEditEventDialog.getInstance(
                            it.isRecurring(),
                            confirmEditEventListener
                        ).show(supportFragmentManager, ConfirmEditEventDialog::class.java.name)
                    }
                }
            }

            override fun onDeleteEvent(event: EventEntity?, position: Int) {
                event?.let {
                    mEditEventPosition = position
                    DeleteEventDialog.getInstance(
                        it.isRecurring(),
                        confirmDeleteListener
                    ).show(supportFragmentManager, DeleteEventDialog::class.java.name)
                }
            }
        })
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.appBarMain.listEvents.layoutManager = layoutManager
        binding.appBarMain.listEvents.adapter = mAdapter
        updateEventsList()
    }

    /**
     * Rows are replaced, not updated. For one occurrence, the row is deleted and reinserted with
     * event_id cleared so the insert treats it as new. For a series, every row with its
     * repeat_event_id is deleted and the occurrences are regenerated from the edited event. A
     * series edit without a repeat_event_id writes nothing, but alarms are still rescheduled.
     */
    private fun updateEvents(event: EventEntity, updateAll: Boolean) {
        Thread {
            val dao = DBHelper.getInstance(this)?.DB?.eventDAO()
            if (!updateAll) {
                dao?.deleteSingleEvent(event)
                event.event_id = null // EventData will be inserted
                dao?.insert(event)
            } else {
                event.repeat_event_id?.let { repeatEventId ->
                    dao?.deleteAllRecurringEventsBy(repeatEventId)
                    event.event_id = null // EventData will be inserted
                    val recurringEvents = EventEntity.getRecurringEventsFrom(event)
                    dao?.insertAll(recurringEvents)
                }
            }
            Log.d("threads", "events were updated")
            runOnUiThread {
                Log.d("threads", "scheduling alarms on UI thread...")
                AlarmSchedulerService.startService(this)
            }
        }.start()
        Log.d("threads", "update event thread started")
    }

    /**
     * With a selected day, the list shows that day's entry in mDataMap; otherwise it shows the
     * view model's events for the current month. The list is sorted with EventEntity's time
     * comparator into a new ArrayList. A null list, such as a day with no events, resets the
     * adapter.
     */
    private fun updateEventsList() {
        val selectedDate = mSelectedDate
        val list = if (selectedDate != null) {
            mDataMap?.get(selectedDate)
        } else {
            vmEvents?.getAllEventsForCurrentMonth()
        }
        list?.let {
            val sorted = it.sortedWith(EventEntity.getEventTimeComparator())
            val updatedList = ArrayList<EventEntity>()
            updatedList.addAll(sorted)
            mAdapter?.setEvents(updatedList)
        } ?: mAdapter?.resetEvents()
    }

    /**
     * Moves the selection in the binder and redraws only the old and new day cells, not the whole
     * month. Any exception while updating the calendar is printed, and the list refresh below
     * still runs.
     */
    private fun selectDate(date: LocalDate?) {
        try {
            val oldDate = mSelectedDate
            mSelectedDate = date
            (binding.appBarMain.calendarView.dayBinder as CustomizedDayBinder).setSelectedDate(mSelectedDate)
            oldDate?.let { old ->
                binding.appBarMain.calendarView.notifyDateChanged(old)
            }
            mSelectedDate?.let { new ->
                binding.appBarMain.calendarView.notifyDateChanged(new)
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }
        updateEventsList()
    }

    /**
     * Returns the label of the action the item would take: the off label while week numbers are
     * shown.
     */
    private fun getWeekNumberTitle(): Int {
        return if (CustomizationHelper.getShowWeekNumber(this)) {
            R.string.week_number_off
        } else {
            R.string.week_number_on
        }
    }

    private fun updateMonthHeaderText(yearMonth: YearMonth) {
        val month = yearMonth.month
        val monthName = FormatUtils.getMonthName(month)
        val year = yearMonth.year.toString()
        binding.appBarMain.topMonthTitle.text = FormatUtils.firstLetterUpperCase(monthName + " " + year)
    }

    /**
     * month is 1 to 12, as YearMonth.of expects. A month outside the current window rebuilds the
     * window around it; a month inside is just scrolled to.
     */
    private fun jumpToMonth(month: Int, year: Int) {
        val monthToJump = YearMonth.of(year, month)
        SelectedMonth = monthToJump
        if (monthToJump.isAfter(mEndMonth) || monthToJump.isBefore(mStartMonth)) {
            resetupCalendar(monthToJump)
        } else {
            binding.appBarMain.calendarView.scrollToMonth(monthToJump)
        }
    }

    /**
     * The new bounds are stored only after setup succeeds, so on an exception the previous window
     * and bounds stay in use.
     */
    private fun resetupCalendar(centeredMonth: YearMonth) {
        val startMonth = centeredMonth.minusMonths(12)
        val endMonth = centeredMonth.plusMonths(12)
        val firstDayOfWeek = CustomizationHelper.getFirstDayOfWeek(this)
        try {
            binding.appBarMain.calendarView.setup(startMonth, endMonth, firstDayOfWeek)
            mStartMonth = startMonth
            mEndMonth = endMonth
            binding.appBarMain.calendarView.scrollToMonth(centeredMonth)
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the app name and its store link as plain text through the system chooser.
     */
    private fun shareAppLink() {
        val sendIntent: Intent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        val link = getString(R.string.app_name) + "\n" + "https://play.google.com/store/apps/details?id=com.zalrevio.kalendarium"
        sendIntent.putExtra(Intent.EXTRA_TEXT, link)
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, resources.getText(R.string.share_via)))
    }

    /**
     * Colors both the toolbar and the calendar backdrop, keeping them matched.
     */
    fun setBackColorChanged(color: Int) {
        mToolbar?.setBackgroundColor(color)
        binding.appBarMain.viewCalendarBg.setBackgroundColor(color)
    }

    private val mAdmobHelperCallback = object : AdmobHelper.AdmobHelperCallback {
        override fun onCreateAdmobInstance() {
            // A banner built from this callback is always requested as collapsible, unlike
            // onResume, which uses App.isCollapsible.
            setupBannerView(true)
        }

        override fun onDestroyAdmobInstance() {
            binding.appBarMain.adBannerContainer.removeAllViews()
        }
    }

    override fun onBackgroundColorChanged(color: Int) {
        setBackColorChanged(color)
    }

    override fun onBackgroundImageChanged(uri: Uri?) {
        Log.d(TAG, "bg image changed to " + uri?.toString())
        setCalendarImageBg()
    }

    override fun onBackgroundDefaultImageChanged(imageResourceId: Int?) {
        setCalendarImageBg()
    }

    /**
     * Installs a fresh binder carrying the new font color, then recolors the weekday header, the
     * toolbar and both title texts.
     */
    override fun onTextColorChanged(color: Int) {
        var dayBinder = getDefaultDayBinder()
        dayBinder.setFontColor(color)
        binding.appBarMain.calendarView.dayBinder = dayBinder
        setWeekDaysHeaderTextColor(color)
        updateToolbarFont()
        binding.appBarMain.currentDateTitle.setTextColor(color)
        binding.appBarMain.topMonthTitle.setTextColor(color)
    }

    override fun onTextFontChanged(font: String?) {
        // Fonts are applied only while views are set up, so the activity is recreated to pick up
        // the new one.
        recreate()
    }

    override fun onShowWeekNumberChanged(show: Boolean) {
        // A fresh binder carrying the new week-number setting replaces the current one.
        var dayBinder = getDefaultDayBinder()
        dayBinder.setShowWeekNumber(show)
        binding.appBarMain.calendarView.dayBinder = dayBinder
    }

    override fun onFirstWeekDayChanged(firstDayOfWeek: DayOfWeek) {
        // The current window is rebuilt with the new week start and scrolled back to the month
        // shown (setup alone starts at the window's first month). The header and the binder follow
        // it.
        val shownMonth = SelectedMonth
        binding.appBarMain.calendarView.setup(mStartMonth, mEndMonth, firstDayOfWeek)
        shownMonth?.let { binding.appBarMain.calendarView.scrollToMonth(it) }
        setupWeekDaysHeader()
        var dayBinder = getDefaultDayBinder()
        dayBinder.setWeekStart(firstDayOfWeek)
        binding.appBarMain.calendarView.dayBinder = dayBinder
    }

    override fun onEventColorChanged(color: Int) {
        // Rebinds every list row so they are redrawn with the new event color.
        mAdapter?.notifyDataSetChanged()
    }

    override fun onRewardWatchedStatusChanged(isRewardWatched: Boolean) {
        // onRewardWatchedStatusChanged and onAdmobPrefsChanged both just reload the ad preferences
        // into AdmobHelper.
        mAdmobHelper?.updateAdmobPrefs(this)
    }

    override fun onAdmobPrefsChanged() {
        mAdmobHelper?.updateAdmobPrefs(this)
    }

    override fun onSubStatusChanged(isSubscribed: Boolean) {
        // Keeps the remove-ads menu action hidden while subscribed.
        mRemoveAdsMenuItem?.isVisible = !isSubscribed
    }

    override fun onTimeFormatChanged() {
        mAdapter?.notifyDataSetChanged()
    }

    override fun onLocaleChanged() {
        recreate()
    }

    override fun onCountryChanged() {
        // Re-enqueues the sync work and widget refresh for the new country.
        setupSystemProcesses()
    }

    /**
     * Uses the same pattern as the date title set in onCreate, so a day change in onResume shows
     * the new date in the same format.
     */
    private fun updateDateTitle() {
        val locale = Constants.currentCountry()
        var formatter = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale)
        val text = LocalDate.now().format(formatter)
        binding.appBarMain.currentDateTitle.text = text
        val fontColor = CustomizationHelper.getFontColor(this)
        binding.appBarMain.currentDateTitle.setTextColor(fontColor)
    }

    override fun onClick(v: View?) {
        if (v != null && v.id == R.id.edit_menu) {
            displayEventMenu(v)
        }
    }

    /**
     * observeUserEvent runs each time the popup is built, because a new edit item is created each
     * time. Both choices return true, so the click counts as handled.
     */
    private fun displayEventMenu(v: View) {
        val popupMenu = PopupMenu(this, v)
        popupMenu.menuInflater.inflate(R.menu.edit_event, popupMenu.menu)
        mEditEventsMenuItem = popupMenu.menu.findItem(R.id.edit_event)
        observeUserEvent()
        popupMenu.show()
        popupMenu.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.add_event -> {
                    addEvent()
                }
                R.id.edit_event -> {
                    EventsActivity.startActivity(this)
                }
            }
            true
        }
    }

    /**
     * Runs CheckAlarmWorker every 4 hours with a 5-minute flex window, first at the next midnight.
     * Example: at 21:30 the initial delay is 2.5 hours, or 9,000,000 ms. KEEP leaves an already
     * enqueued request with this name as it is, so the delay only applies when none exists yet.
     */
    private fun setupAlarmCheckWorker() {
        val workerInstance = WorkManager.getInstance(this@MainActivity)
        val nextMidnight = LocalDateTime.now().plusDays(1
        ).withHour(0).withMinute(0).withSecond(0).atZone(ZoneId.systemDefault())
        val now = LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val initialDelay = nextMidnight.toInstant().toEpochMilli() - now
        val currentWorkRequest: PeriodicWorkRequest = PeriodicWorkRequest.Builder(
            CheckAlarmWorker::class.java, 4, TimeUnit.HOURS,
            5, TimeUnit.MINUTES
        ).setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
            .addTag("worker_alarm_checker_tag")
            .build()
        workerInstance.enqueueUniquePeriodicWork(
            "worker_alarm_checker_tag", ExistingPeriodicWorkPolicy.KEEP,
            currentWorkRequest
        )
    }

    /**
     * Calls the default back handling directly, skipping the exit-dialog condition in
     * onBackPressed.
     */
    fun minimizeApp() {
        super.onBackPressed()
    }

    /**
     * Opens the store page for this package in an app handling the market scheme if one exists;
     * otherwise opens the web store address instead.
     */
    fun reinstallApp() {
        val uri: Uri = Uri.parse("market://details?id=${packageName}")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        if (goToMarket.resolveActivity(packageManager) != null) {
            startActivity(goToMarket)
        } else {
            val webStoreUrl: String = "https://play.google.com/store/apps/details?id=${packageName}"
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse(webStoreUrl)));
        }
    }

    override fun onSuccess() {
        CustomizationHelper.setAdSuccess(this)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Drawer items are handled by the RecyclerView menu's click listener, not here.
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        return true
    }

}
