/*
 * Checks that each SettingsActivity row and MainActivity's background colour dialog store their
 * choice, and that the change reaches MainActivity's views. Every test resets singletons, marks
 * onboarding done and clears MainActivity.SelectedMonth. It then starts MainActivity and builds
 * SettingsActivity from the intent that MainActivity's drawer row 2 starts, so both activities are
 * alive and MainActivity can be checked after a setting changes. Events are inserted through
 * TestSupport.db, and document pickers are answered through the shadow's result queue. Lists are
 * measured and laid out by hand before rows are tapped. Further tests cover CSV backup and restore
 * of user events, their alarms, and ringtone preview players.
 */
package com.zalrevio.kalendarium

import android.app.Activity
import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrevio.kalendarium.activity.MainActivity
import com.zalrevio.kalendarium.activity.SettingsActivity
import com.zalrevio.kalendarium.database.EventEntity
import com.zalrevio.kalendarium.dialog.PickCheckedDialog
import com.zalrevio.kalendarium.dialog.PickSettingsDialog
import com.zalrevio.kalendarium.util.CustomizationHelper
import android.app.Dialog
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.preference.PreferenceManager
import com.zalrevio.kalendarium.dialog.PickRingtoneDialog
import com.zalrevio.kalendarium.util.AlarmNotificationService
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter, so every access reads the current test's application.
     */
    private val ctx get() = TestSupport.app

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        // With first run cleared, MainActivity is used directly instead of the onboarding path.
        CustomizationHelper.setFirstRun(ctx, false)
        MainActivity.SelectedMonth = null // a process-wide value; each test starts a new "process"
    }

    /**
     * Settles after setup so MainActivity's startup work has run before a test reads its views.
     */
    private fun startMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { TestSupport.settle() }

    /** Opens SettingsActivity as MainActivity's drawer does (item 2). */
    private fun startSettings(main: MainActivity): SettingsActivity {
        // The drawer row only records an intent, because Robolectric does not launch it. The test
        // therefore builds SettingsActivity from that intent itself.
        tapRow(main.findViewById(R.id.navigation_rv), 2)
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Settles after every click, so handlers, dialog commits and toasts are done before the
        // next step.
        TestSupport.settle(30)
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun fragmentDialog(activity: FragmentActivity, tag: String) =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!

    /** Taps row [position] of [list] (or the view [childId] inside it), laying the list out first. */
    private fun tapRow(list: RecyclerView, position: Int, childId: Int = View.NO_ID) {
        // Exact 1000 by 3000 specs make the RecyclerView bind holders for every row within that
        // area. A row outside it makes the !! below throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 3000)
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        (if (childId == View.NO_ID) row else row.findViewById(childId)).performClick()
        TestSupport.settle(30)
    }

    /** Taps row [position] of the list in the dialog fragment shown with [tag]. */
    private fun pickRow(activity: FragmentActivity, tag: String, position: Int) =
        tapRow(fragmentDialog(activity, tag).findViewById(R.id.list), position, R.id.rbSetting)

    /** Answers the document picker the activity just opened with [uri]. */
    private fun answer(activity: Activity, uri: Uri?) {
        // Takes the pending startActivityForResult and answers it with RESULT_OK. A null uri sends
        // no data intent, which is how the photo test stands for a cancelled picker.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, uri?.let { Intent().setData(it) })
        TestSupport.settle()
    }

    /** The first row of MainActivity's event list, once the month's events have arrived. */
    private fun firstRow(main: MainActivity): View {
        val list = main.findViewById<RecyclerView>(R.id.listEvents)
        // Polls up to 50 times, settling 100 each time while the list is still empty.
        // getChildAt(0) gives null if nothing ever arrived.
        repeat(50) { if (list.childCount == 0) TestSupport.settle(100) }
        return list.getChildAt(0)
    }

    /**
     * Start and end are the same date, so the event covers one day.
     */
    private fun event(title: String, date: LocalDate, time: LocalTime) =
        EventEntity(title = title, start_date = date, end_date = date, event_time = time)

    @Test
    fun fontRowRecreatesMainScreenInThatFont() {
        val main = startMain()
        val settings = startSettings(main.get())
        click(settings, R.id.btnFonts)
        // Row 0 of the font dialog stores "cursive". The positive button of the following dialog
        // confirms it.
        pickRow(settings, PickSettingsDialog::class.java.name, 0)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.settle(30)
        assertEquals("cursive", CustomizationHelper.getFontPref(ctx))
        // Reading fontFamily from MainActivity's theme shows that the font reached the screen, not
        // only the stored preference.
        val font = TypedValue().also { main.get().theme.resolveAttribute(android.R.attr.fontFamily, it, true) }
        assertEquals("cursive", font.string)
    }

    @Test
    fun colourRowsReachMainScreen() {
        TestSupport.db { it.insert(event("Dentist", LocalDate.now(), LocalTime.of(14, 5))) }
        val main = startMain().get()
        // Waits for the inserted event's row before settings open, so the colour change lands on
        // an already bound list.
        firstRow(main)
        val settings = startSettings(main)
        // Each pair is a settings row and the list item tapped in its dialog: 2 for the
        // background, 4 for event text, 8 for general text, per the assertions below.
        for ((row, swatch) in listOf(R.id.itemBgColor to 2, R.id.itemEventColor to 4, R.id.itemTextColor to 8)) {
            click(settings, row)
            latestDialog().listView.performItemClick(null, swatch, swatch.toLong())
            TestSupport.settle(30)
        }
        // These literals are Long in Kotlin because they exceed Int.MAX_VALUE. toInt() keeps the
        // same 32 ARGB bits to compare with colour ints.
        val pink = 0xFFE91E63.toInt()
        val green = 0xFF4CAF50.toInt()
        val grey = 0xFF212121.toInt()
        assertEquals(pink, CustomizationHelper.getBackgroundColor(ctx))
        assertEquals(pink, (main.findViewById<View>(R.id.toolbar).background as ColorDrawable).color)
        assertEquals(pink, (settings.findViewById<View>(R.id.viewBgColor).background as ColorDrawable).color)
        // The row is fetched again, since the list may rebind its rows after the colour change.
        val row = firstRow(main)
        assertEquals(green, row.findViewById<TextView>(R.id.eventTitle).currentTextColor)
        assertEquals(grey, main.findViewById<TextView>(R.id.day1Title).currentTextColor)
        assertEquals(grey, main.findViewById<TextView>(R.id.current_date_title).currentTextColor)
    }

    @Test
    fun weekStartRowReachesMainScreen() {
        val main = startMain().get()
        // The displayed month is captured first: changing the week start must not move it.
        val month = main.findViewById<TextView>(R.id.top_month_title).text.toString()
        val settings = startSettings(main)
        click(settings, R.id.btnWeekStart)
        pickRow(settings, PickCheckedDialog::class.java.name + "WeekStart", 1)
        TestSupport.settle()
        assertEquals(month, main.findViewById<TextView>(R.id.top_month_title).text.toString())
        assertEquals(DayOfWeek.SUNDAY, CustomizationHelper.getFirstDayOfWeek(ctx))
        // After the change the first weekday column shows Sunday.
        assertEquals("Sun", main.findViewById<TextView>(R.id.day1Title).text.toString())
        assertEquals("Sunday", settings.findViewById<TextView>(R.id.tvWeekStart).text.toString())
    }

    @Test
    fun timeFormatRowReachesMainScreen() {
        TestSupport.db { it.insert(event("Dentist", LocalDate.now(), LocalTime.of(14, 5))) }
        val main = startMain().get()
        // The 14:05 event first shows in 24-hour form. After the am/pm choice the same time reads
        // "02:05 PM".
        assertEquals(true, firstRow(main).findViewById<TextView>(R.id.eventDateTime).text.endsWith("14:05"))
        val settings = startSettings(main)
        click(settings, R.id.btnTimeFormat)
        latestDialog().findViewById<View>(R.id.rb_ampm)!!.performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.settle(30)
        assertEquals("hh:mm a", CustomizationHelper.getTimeFormat(ctx))
        assertEquals(settings.getString(R.string.time_format_ampm), settings.findViewById<TextView>(R.id.tvTimeFormat).text.toString())
        assertEquals(true, firstRow(main).findViewById<TextView>(R.id.eventDateTime).text.endsWith("02:05 PM"))
    }

    @Test
    fun backupThenRestoreGivesBackTheSameUserEvents() {
        val tomorrow = LocalDate.now().plusDays(1)
        // One event repeats twice a week on two weekdays. The other has a comma, quotes and a CRLF
        // in its title, spans two days and has an alarm, so CSV quoting and every field are put to
        // work.
        val events = listOf(
            EventEntity(repeat_event_id = "gym", title = "Gym", start_date = tomorrow, end_date = tomorrow,
                event_time = LocalTime.of(7, 0), alarm_repeat_position = EventEntity.REPEAT_TWICE_A_WEEK,
                biWeeklyFirstDay = DayOfWeek.MONDAY, biWeeklySecondDay = DayOfWeek.THURSDAY),
            EventEntity(title = "Lunch, \"Ann\"\r\nroom 2", start_date = tomorrow, end_date = tomorrow.plusDays(1),
                event_time = LocalTime.of(12, 30), alarm_time = LocalTime.of(12, 0)),
        )
        TestSupport.db { dao ->
            dao.insertAll(events)
            // The holiday is not TYPE_USER, so neither the restore nor the delete below touches
            // it, and exactly one remains.
            dao.insert(EventEntity(title = "Holiday", start_date = tomorrow, end_date = tomorrow, event_type = EventEntity.TYPE_HOLIDAY))
        }
        // Saved over an older, longer backup, which it replaces whole.
        val file = File.createTempFile("backup", ".csv").apply { writeText("older backup\n".repeat(200)) }
        val uri = Uri.fromFile(file)
        val settings = startSettings(startMain().get())
        click(settings, R.id.btnBackup)
        // Backup asks for a new document through ACTION_CREATE_DOCUMENT before writing anything.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(settings).peekNextStartedActivityForResult().intent.action)
        answer(settings, uri)
        assertEquals("Backup saved", ShadowToast.getTextOfLatestToast())
        // None of the 200 old lines remain, so the file was truncated rather than overwritten in
        // place.
        assertFalse(file.readText().contains("older"))

        TestSupport.db { it.deleteByType(EventEntity.TYPE_USER) }
        click(settings, R.id.btnRestore)
        answer(settings, uri)
        // Restored rows equal the inserted ones once event_id is nulled, so every other field
        // survives the round trip. Ordering by date and time keeps Gym at 07:00 ahead of Lunch at
        // 12:30, matching insert order.
        assertEquals(events, TestSupport.db { it.allUserEvents }.map { it.copy(event_id = null) })
        assertEquals(1, TestSupport.db { it.getByTypeSync(EventEntity.TYPE_HOLIDAY) }.size)
        // The restored lunch (a new id) is armed and the deleted one's alarm is dropped.
        val lunch = TestSupport.db { it.allUserEvents }.first { it.alarm_time != null }
        // Only alarms whose PendingIntent targets AlarmNotificationService are counted.
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { shadowOf(it.operation).savedIntent.component?.className == AlarmNotificationService::class.java.name }
        // The request code is the event id. A single entry shows that Gym, having no alarm_time,
        // gets none and the deleted lunch's alarm is gone.
        assertEquals(listOf(lunch.event_id!!.toInt()), alarms.map { shadowOf(it.operation).requestCode })
        // Expected trigger: tomorrow at 12:00 in the system zone, as epoch milliseconds.
        val lunchAlarm = tomorrow.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(lunchAlarm, alarms[0].triggerAtTime)
    }

    @Test
    fun otherRowsStoreTheirChoice() {
        val main = startMain().get()
        val settings = startSettings(main)
        click(settings, R.id.btnAlarmSound)
        // Row 0 of the ringtone dialog is picked and then confirmed with the dialog's own positive
        // button.
        pickRow(settings, PickRingtoneDialog::class.java.name, 0)
        fragmentDialog(settings, PickRingtoneDialog::class.java.name).let { it as AlertDialog }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.settle(30)
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // The choice is stored under "alarmSound" in the default shared preferences as a raw
        // resource URI.
        assertEquals("android.resource://com.zalrevio.kalendarium/raw/anthem_id", prefs.getString("alarmSound", null))
        assertEquals("Kalendarium tone", settings.findViewById<TextView>(R.id.tvAlarmSound).text.toString())

        click(settings, R.id.btnSelectCountry)
        // Country row 2 stores 2 and the row label shows "Germany".
        pickRow(settings, PickCheckedDialog::class.java.name + "SelectCountry", 2)
        assertEquals(2, CustomizationHelper.getCountry(ctx))
        assertEquals("Germany", settings.findViewById<TextView>(R.id.currentCountryTV).text.toString())
        click(settings, R.id.btnSelectLanguage)
        pickRow(settings, PickCheckedDialog::class.java.name + "SelectLanguage", 0)
        assertEquals("en", CustomizationHelper.getLanguage(ctx))
        assertEquals("English", settings.findViewById<TextView>(R.id.currentLanguageTV).text.toString())

        // Each switch starts off and turns its sync preference on when tapped.
        click(settings, R.id.switchGoogleEvents)
        click(settings, R.id.switchBirthdayEvents)
        assertTrue(CustomizationHelper.getSyncGoogleEvents(ctx) && CustomizationHelper.getSyncBDEvents(ctx))
        // Rate us opens the store listing for this app with ACTION_VIEW.
        click(settings, R.id.btnRateUs)
        val store = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.zalrevio.kalendarium", store.dataString)
    }

    @Test
    fun photoSwitchSetsAndDropsThePhoto() {
        // A default drawable is stored first, so turning the photo off can be shown to fall back
        // to it.
        CustomizationHelper.setBackgroundImageDefault(ctx, R.drawable.background2)
        val main = startMain().get()
        val settings = startSettings(main)
        val switch = settings.findViewById<CompoundButton>(R.id.switchCalendarPhoto)
        click(settings, R.id.switchCalendarPhoto)
        answer(settings, null) // picker cancelled
        // A cancelled picker turns the switch back off and stores no image.
        assertFalse(switch.isChecked)
        assertNull(CustomizationHelper.getBackgroundImage(ctx))

        val photo = Uri.parse("content://media/external/images/media/7")
        click(settings, R.id.switchCalendarPhoto)
        // The picker is asked for any image type.
        assertEquals("image/*", shadowOf(settings).peekNextStartedActivityForResult().intent.type)
        answer(settings, photo)
        assertEquals(photo, CustomizationHelper.getBackgroundImage(ctx))
        TestSupport.settle(1000) // MainActivity's Glide load of the (unreadable) photo ends
        // Tapping again turns the photo off. The stored image is cleared, and MainActivity shows
        // background2 again.
        click(settings, R.id.switchCalendarPhoto)
        assertNull(CustomizationHelper.getBackgroundImage(ctx))
        val image = main.findViewById<ImageView>(R.id.imageCalendarBg).drawable
        assertEquals(R.drawable.background2, shadowOf(image).createdFromResId)
    }

    private fun openColourDialog(main: MainActivity): Dialog {
        // Drawer row 5 shows the colour dialog as a fragment tagged "ChangeBackgroundColorDialog".
        tapRow(main.findViewById(R.id.navigation_rv), 5)
        return fragmentDialog(main, "ChangeBackgroundColorDialog")
    }

    @Test
    fun backgroundColourSwatchSetsColourAndImage() {
        val main = startMain().get()
        val dialog = openColourDialog(main)
        // Swatch 3 with OK stores "#ffe91e63", colours the toolbar and sets background3 as the
        // default image.
        dialog.findViewById<View>(R.id.button3).performClick()
        dialog.findViewById<View>(R.id.button_ok).performClick()
        TestSupport.settle(30)
        assertFalse(dialog.isShowing)
        assertEquals("#ffe91e63", CustomizationHelper.getBackgroundColorHex(ctx))
        assertEquals(0xFFE91E63.toInt(), (main.findViewById<View>(R.id.toolbar).background as ColorDrawable).color)
        val image = main.findViewById<ImageView>(R.id.imageCalendarBg).drawable
        assertEquals(R.drawable.background3, shadowOf(image).createdFromResId)
    }

    @Test
    fun backgroundColourDialogSurvivesRotationAndWritesOnlyOnOk() {
        // The stored colour is chosen before start. After recreation the dialog marks button5 with
        // ic_check, so this colour belongs to swatch 5.
        CustomizationHelper.setBackgroundColor("#ff4caf50", ctx)
        val controller = startMain()
        openColourDialog(controller.get())
        controller.recreate()
        TestSupport.settle(30)
        val dialog = fragmentDialog(controller.get(), "ChangeBackgroundColorDialog")
        val check = dialog.findViewById<ImageView>(R.id.button5).drawable
        assertEquals(R.drawable.ic_check, shadowOf(check).createdFromResId)
        dialog.findViewById<View>(R.id.button_ok).performClick() // nothing tapped: stays open
        assertTrue(dialog.isShowing)
        // A swatch tapped and then cancelled writes nothing: the hex is unchanged and the default
        // image stays 0.
        dialog.findViewById<View>(R.id.button2).performClick()
        dialog.findViewById<View>(R.id.button_cancel).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("#ff4caf50", CustomizationHelper.getBackgroundColorHex(ctx))
        assertEquals(0, CustomizationHelper.getBackgroundImageDefault(ctx))
    }

    @Test
    fun backgroundColourDialogComesBackAfterProcessRestore() {
        val controller = startMain()
        openColourDialog(controller.get())
        // The rebuilt activity must show the colour dialog again.
        val main = TestSupport.restore(controller)
        TestSupport.settle(30)
        assertTrue(fragmentDialog(main, "ChangeBackgroundColorDialog").isShowing)
    }

    @Test
    fun ringtonePreviewReleasesAFinishedPlayerBeforeTheNext() {
        val players = ArrayList<MediaPlayer>()
        // Every player reports a 1000 ms duration. The create listener keeps each player so the
        // first one can be checked later.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val settings = startSettings(startMain().get())
        click(settings, R.id.btnAlarmSound)
        pickRow(settings, PickRingtoneDialog::class.java.name, 0)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS) // the short sound ends
        pickRow(settings, PickRingtoneDialog::class.java.name, 0)
        // Picking again must have released the finished first player, leaving it in state END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
    }

    @Test
    fun restoreSkipsRowsThatAreNotEventsAndBothReportErrors() {
        val tomorrow = LocalDate.now().plusDays(1)
        val file = File.createTempFile("restore", ".csv")
        // As a spreadsheet may save it: header, unquoted fields, LF rows; then a bad date and a short row.
        file.writeText(EventEntity.getColumnNames().joinToString(",") + "\n" +
            ",Yoga,$tomorrow,$tomorrow,08:00,,0,,\n" +
            "\"\",\"Say \"\"hi\"\"\nnow\",$tomorrow,$tomorrow,,,0,,\n" +
            ",Broken,31-12-2026,$tomorrow,,,0,,\n" +
            ",Short,$tomorrow\n")
        val settings = startSettings(startMain().get())
        click(settings, R.id.btnRestore)
        answer(settings, Uri.fromFile(file))
        // Of the four data rows, Yoga and the quoted two-line title are valid. Broken has a date
        // in the wrong form and Short has too few fields, so two rows are restored.
        val restored = TestSupport.db { it.allUserEvents } // ordered by date and time, no time first
        // "Say" has no time and sorts ahead of Yoga at 08:00. Doubled quotes decode to single
        // quotes, and the newline stays inside the quoted field.
        assertEquals(listOf("Say \"hi\"\nnow", "Yoga"), restored.map { it.title })
        assertEquals(LocalTime.of(8, 0), restored[1].event_time)
        assertEquals("Restored 2 events", ShadowToast.getTextOfLatestToast())

        // A file that cannot be read or written: the toast names the error instead.
        ShadowToast.reset()
        click(settings, R.id.btnRestore)
        // A missing file leaves the two events in place. The toast contains "missing" from the
        // file name in the error.
        answer(settings, Uri.fromFile(File(file.path + ".missing")))
        assertEquals(2, TestSupport.db { it.allUserEvents }.size)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("missing"))
        ShadowToast.reset()
        click(settings, R.id.btnBackup)
        // Backup into a directory that does not exist fails the same way, with the path in the
        // toast.
        answer(settings, Uri.fromFile(File(file.path + ".missing/backup.csv")))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("missing"))
    }
}
