/*
 * Runs event tasks through the real screens under Robolectric: MainActivity with its drawer, list,
 * calendar grid and dialogs, plus EventsActivity. setUp resets singletons and marks the first run
 * done. It grants the overlay and exact-alarm permissions, clears the static SelectedMonth and
 * installs a WorkManager that runs only on request. Tests seed the database with insert, which
 * expands series as the app does, or act through create and the row buttons. Then they read the
 * database with rows and the list with listed. Most checks sit inside eventually because database
 * writes and Room's LiveData arrive on other threads.
 */
package com.zalrevio.kalendarium

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalrevio.kalendarium.adapter.EventsAdapter
import com.zalrevio.kalendarium.activity.EventsActivity
import com.zalrevio.kalendarium.activity.MainActivity
import com.zalrevio.kalendarium.database.EventEntity
import com.zalrevio.kalendarium.dialog.BiWeeklySelectorDialog
import com.zalrevio.kalendarium.dialog.ConfirmEditEventDialog
import com.zalrevio.kalendarium.dialog.CreateEventDialog
import com.zalrevio.kalendarium.dialog.DeleteEventDialog
import com.zalrevio.kalendarium.dialog.EditEventDialog
import com.zalrevio.kalendarium.dialog.MonthPickerDialog
import com.zalrevio.kalendarium.util.CustomizationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.YearMonth
import org.threeten.bp.format.DateTimeFormatter

/** The event jobs as a user does them: MainActivity, its dialogs and the events screen. */
@RunWith(RobolectricTestRunner::class)
class EventsTest {
    /**
     * Set by start and replaced after recreate; helpers that use it need start to have run first.
     */
    private lateinit var main: MainActivity
    /**
     * Fixed when the test instance is built; date assertions compare with this value, not with the
     * clock at assertion time.
     */
    private val today = LocalDate.now()

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        CustomizationHelper.setFirstRun(TestSupport.app, false)
        // MainActivity's first-start prompts (notifications, overlay) stay away when both are allowed.
        ShadowSettings.setCanDrawOverlays(true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // A static that outlives activities; without the reset, a month picked in one test would
        // show in the next.
        MainActivity.SelectedMonth = null
        // Work runs only when a test asks for it, so no sync reaches the network or outlives the test.
        WorkManagerTestInitHelper.initializeTestWorkManager(TestSupport.app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDown() = TestSupport.settle()

    private fun start(intent: Intent = Intent(TestSupport.app, MainActivity::class.java)): ActivityController<MainActivity> {
        // setup() runs create, start and resume, so the activity's views exist when start returns.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        main = controller.get()
        TestSupport.settle()
        return controller
    }

    /** Retries [block] while background threads and Room's LiveData catch up (slow on a busy machine). */
    private fun <T> eventually(block: () -> T): T {
        // Up to 30 tries with a 150 ms settle between. A failure is swallowed until then, and the
        // final call lets its assertion error reach the test.
        repeat(30) { runCatching(block).onSuccess { return it }; TestSupport.settle(150) }
        return block()
    }

    private fun <T : View> View.find(id: Int): T = findViewById(id)
    /**
     * The holder is null until that position is laid out; the NullPointerException from !! makes
     * eventually retry.
     */
    private fun RecyclerView.item(i: Int): View = eventually { findViewHolderForAdapterPosition(i)!!.itemView }
    private fun drawerItem(i: Int) = main.findViewById<RecyclerView>(R.id.navigation_rv).item(i)
    private inline fun <reified T : DialogFragment> AppCompatActivity.shown(): T =
        eventually { supportFragmentManager.fragments.filterIsInstance<T>().last() }
    private fun DialogFragment.ok(checkAll: Boolean = false) {
        val d = dialog as AlertDialog
        // This checkbox extends the confirm or delete to every occurrence of the series.
        if (checkAll) d.findViewById<CheckBox>(R.id.cbRecurringAsWell)!!.isChecked = true
        click(d.getButton(DialogInterface.BUTTON_POSITIVE))
    }
    private fun click(v: View) { v.performClick(); TestSupport.settle() }

    private fun rows() = TestSupport.db { it.allUserEvents }
    /**
     * Expands each event first, so a series is stored as one row per occurrence.
     */
    private fun insert(vararg events: EventEntity) = TestSupport.db { it.insertAll(events.flatMap { e -> EventEntity.getRecurringEventsFrom(e) }) }
    private fun userEvent(title: String, date: LocalDate, time: LocalTime = LocalTime.of(9, 0), repeat: Int = 0, end: LocalDate = date) =
        EventEntity.getUserManualEventFrom(title, date, end, time, null, repeat, null, null)

    /** Opens the create dialog from the drawer, lets [fill] set its views and presses OK. */
    private fun create(name: String, fill: (View) -> Unit = {}): View {
        // Drawer position 3 opens the create dialog; position 1 toggles week numbers and position
        // 4 opens the events screen.
        click(drawerItem(3))
        val v = main.shown<CreateEventDialog>().requireView()
        v.find<EditText>(R.id.etEventName).setText(name)
        fill(v)
        click(v.find(R.id.btnOk))
        return v
    }

    private fun period(v: View) = v.find<Spinner>(R.id.spAlarmPeriods)

    /** The titles the list's adapter holds (a short screen lays out only the first rows). */
    private fun listed(rv: RecyclerView = main.findViewById(R.id.listEvents)) =
        (rv.adapter as EventsAdapter).let { a -> (0 until a.itemCount).map { a.getEvent(it)!!.title } }

    /** Presses edit or delete on the first row of MainActivity's list. */
    private fun onFirstRow(button: Int) = click(main.findViewById<RecyclerView>(R.id.listEvents).item(0).find(button))

    private fun cells(): List<ViewGroup> {
        val page = main.findViewById<RecyclerView>(R.id.calendarView).getChildAt(0) as ViewGroup
        // Reads only the first page of the calendar RecyclerView and flattens its rows of cells in
        // row order.
        return (0 until page.childCount).flatMap { r -> (page.getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) as ViewGroup } } }
    }

    private fun <T : View> viewsIn(v: View, type: Class<T>): List<T> = when {
        // Depth-first in child order, so the returned order follows the layout tree.
        type.isInstance(v) -> listOf(type.cast(v))
        v is ViewGroup -> (0 until v.childCount).flatMap { viewsIn(v.getChildAt(it), type) }
        else -> emptyList()
    }

    @Test
    fun createEventWithoutRepeat() {
        start()
        create("Dentist")
        eventually {
            val row = rows().single()
            // A bare create saves today as both start and end date.
            assertEquals(listOf("Dentist", today, today), listOf(row.title, row.start_date, row.end_date))
            assertFalse(row.isRecurring() || row.isAlarmSet)
            assertEquals(listOf("Dentist"), listed())
        }
    }

    @Test
    fun createEventOverSeveralDays() {
        start()
        val end = today.plusDays(3)
        create("Trip") { v ->
            period(v).setSelection(2)
            click(v.find(R.id.cbHasEndDate))
            click(v.find(R.id.tvEndDate))
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            // DatePickerDialog counts months from 0, hence the - 1.
            picker.updateDate(end.year, end.monthValue - 1, end.dayOfMonth)
            click(picker.getButton(DialogInterface.BUTTON_POSITIVE))
            // An event over several days cannot repeat: the period is reset and locked.
            assertEquals(0, period(v).selectedItemPosition)
            assertFalse(period(v).isEnabled)
        }
        eventually { assertEquals(today to end, rows().single().let { it.start_date to it.end_date }) }
    }

    @Test
    fun createRepeatingEventWritesOneRowPerOccurrence() {
        start()
        create("Yoga") { period(it).setSelection(2) }
        eventually {
            val rows = rows()
            // The row count matches the rule-level expansion for the same code, so the dialog
            // stores the whole series and not a single row.
            assertEquals(EventEntity.getRecurringEventsFrom(userEvent("x", today, repeat = 2)).size, rows.size)
            assertEquals(listOf(today, today.plusWeeks(1)), rows.take(2).map { it.start_date })
            // Every occurrence carries the same series id.
            assertEquals(1, rows.map { it.repeat_event_id!! }.distinct().size)
        }
    }

    @Test
    fun createTwiceAWeekOnTwoChosenDays() {
        start()
        create("Gym") { v ->
            period(v).setSelection(3)
            val picker = main.shown<BiWeeklySelectorDialog>().requireView()
            val days = picker.find<RecyclerView>(R.id.recycler_view)
            // The day rows start at Monday as position 0, matching DayOfWeek ordinals.
            click(days.item(1)) // Tuesday
            click(days.item(3)) // Thursday
            click(picker.find(R.id.btnOK))
        }
        eventually {
            val rows = rows()
            // About two years of two days a week; the rule test counts 209 for one such series.
            assertTrue(rows.size > 200)
            assertEquals(setOf(DayOfWeek.TUESDAY, DayOfWeek.THURSDAY), rows.map { it.start_date!!.dayOfWeek }.toSet())
            assertTrue(rows.all { it.biWeeklyFirstDay == DayOfWeek.TUESDAY && it.biWeeklySecondDay == DayOfWeek.THURSDAY })
        }
    }

    @Test
    fun emptyNameIsRefusedWithItsToast() {
        start()
        // A name of spaces only is refused as empty, and the dialog stays open.
        val v = create("   ")
        assertEquals(main.getString(R.string.event_name_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(main.shown<CreateEventDialog>().dialog!!.isShowing)
        // Twice a week without its two days is refused too, and the day picker comes back.
        v.find<EditText>(R.id.etEventName).setText("Gym")
        period(v).setSelection(3)
        // Confirms the day picker with no day chosen.
        click(main.shown<BiWeeklySelectorDialog>().requireView().find(R.id.btnOK))
        click(v.find(R.id.btnOk))
        assertEquals(main.getString(R.string.biweekly_not_set), ShadowToast.getTextOfLatestToast())
        assertTrue(main.shown<BiWeeklySelectorDialog>().dialog!!.isShowing)
        // Without the exact-alarm permission OK only asks for it.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        period(v).setSelection(0)
        click(v.find(R.id.btnOk))
        assertEquals(main.getString(R.string.enable_exact_alarm_permission),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // None of the three refused attempts wrote a row.
        assertTrue(rows().isEmpty())
    }

    /**
     * Edit first asks in ConfirmEditEventDialog, whose checkbox chooses one occurrence or all,
     * before the edit dialog opens.
     */
    private fun editFirstRow(name: String, all: Boolean) {
        onFirstRow(R.id.btnEdit)
        main.shown<ConfirmEditEventDialog>().ok(checkAll = all)
        val v = main.shown<EditEventDialog>().requireView()
        v.find<EditText>(R.id.etEventName).setText(name)
        click(v.find(R.id.btnOk))
    }

    @Test
    fun editOneOccurrence() {
        insert(userEvent("Yoga", today, repeat = 2))
        val before = rows()
        start()
        editFirstRow("Yoga moved", all = false)
        eventually {
            val after = rows()
            // Editing one occurrence renames only the first row and keeps its date; the row count
            // is unchanged.
            assertEquals(before.size, after.size)
            assertEquals(today, after.single { it.title == "Yoga moved" }.start_date)
            assertEquals(before.size - 1, after.count { it.title == "Yoga" })
        }
    }

    @Test
    fun editAllOccurrences() {
        insert(userEvent("Yoga", today, repeat = 2))
        val before = rows()
        start()
        editFirstRow("Pilates", all = true)
        eventually {
            val after = rows()
            // Editing all keeps every occurrence's date and renames each one while keeping the
            // series id.
            assertEquals(before.map { it.start_date }, after.map { it.start_date })
            assertTrue(after.all { it.title == "Pilates" && it.repeat_event_id == before[0].repeat_event_id })
        }
    }

    @Test
    fun editAllKeepsAPickedStartDateOverRotation() {
        insert(userEvent("Yoga", today, repeat = 2))
        val controller = start()
        onFirstRow(R.id.btnEdit)
        main.shown<ConfirmEditEventDialog>().ok(checkAll = true)
        val picked = today.plusDays(2)
        click(main.shown<EditEventDialog>().requireView().find(R.id.tvStartDate))
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(picked.year, picked.monthValue - 1, picked.dayOfMonth)
            click(getButton(DialogInterface.BUTTON_POSITIVE))
        }
        // Recreate rebuilds the activity; the edit dialog comes back through the fragment manager
        // and must still show the picked date.
        main = controller.recreate().get()
        TestSupport.settle()
        val shown = main.shown<EditEventDialog>().requireView().find<TextView>(R.id.tvStartDate).text
        assertEquals(picked.format(DateTimeFormatter.ofPattern("d-MMM-yyy")), shown.toString())
    }

    @Test
    fun deleteOneOccurrence() {
        insert(userEvent("Yoga", today, repeat = 2))
        val before = rows()
        start()
        // A row whose position is unknown until the next layout (as while it is being removed)
        // ignores a tap on delete.
        val list = main.findViewById<RecyclerView>(R.id.listEvents)
        val row = list.item(0)
        // After notifyDataSetChanged, positions are unknown until the next layout, so the click
        // below falls into that window.
        list.adapter!!.notifyDataSetChanged()
        row.find<View>(R.id.btnDelete).performClick()
        // No settle after the tap, so the check is made while the position is still unknown.
        assertTrue(main.supportFragmentManager.fragments.none { it is DeleteEventDialog })
        TestSupport.settle()
        onFirstRow(R.id.btnDelete)
        main.shown<DeleteEventDialog>().ok()
        // Only the earliest occurrence is gone; the rest stay in order.
        eventually { assertEquals(before.drop(1), rows()) }
    }

    @Test
    fun deleteAllOccurrences() {
        // Both events are today, and Yoga at 09:00 sorts first, so it is the first row.
        insert(userEvent("Yoga", today, repeat = 2), userEvent("Dentist", today, LocalTime.of(10, 0)))
        start()
        onFirstRow(R.id.btnDelete)
        main.shown<DeleteEventDialog>().ok(checkAll = true)
        eventually {
            // Deleting all removes the whole Yoga series, and the Dentist event stays.
            assertEquals(listOf("Dentist"), rows().map { it.title })
            assertEquals(listOf("Dentist"), listed())
        }
    }

    @Test
    fun sharedTextBecomesAnEventToday() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(TestSupport.app.packageName)
        // The manifest must route a text/plain share in this package to exactly one activity,
        // MainActivity.
        val target = TestSupport.app.packageManager.queryIntentActivities(share, 0).single().activityInfo
        assertEquals(MainActivity::class.java.name, target.name)
        val controller = start(Intent(share).setClassName(target.packageName, target.name).putExtra(Intent.EXTRA_TEXT, "Call mum"))
        // A second share reaches the running screen (singleTop) through onNewIntent.
        controller.newIntent(Intent(share).putExtra(Intent.EXTRA_TEXT, "Buy milk"))
        eventually {
            assertEquals(setOf("Call mum" to today, "Buy milk" to today), rows().map { it.title to it.start_date }.toSet())
            assertEquals(setOf("Call mum", "Buy milk"), listed().toSet())
        }
        // A rotation recreates the screen with the same intent, whose share is already saved.
        controller.recreate()
        TestSupport.settle()
        // Still two rows: the repeated intent does not save the first share again.
        assertEquals(2, rows().size)
    }

    @Test
    fun tappingADayListsItsEventsInTimeOrder() {
        // Trip runs from the 14th to the 16th, and Other is on the 20th, so the 25th has no event.
        val day = YearMonth.now().atDay(15)
        insert(userEvent("Dinner", day, LocalTime.of(19, 0)), userEvent("Run", day, LocalTime.of(7, 30)),
            userEvent("Trip", day.minusDays(1), LocalTime.of(20, 0), end = day.plusDays(1)), userEvent("Other", day.plusDays(5)))
        start()
        // Alpha 1 picks the cell drawn at full opacity out of any cells showing the same number.
        val cell = { n: String -> cells().first { it.find<TextView>(R.id.calendarDayText).run { text == n && alpha == 1f } } }
        val dot = { n: String -> cell(n).find<View>(R.id.calendarDayEventDot).visibility }
        eventually { assertEquals(listOf(View.VISIBLE, View.INVISIBLE), listOf(dot("15"), dot("25"))) }
        click(cell("15"))
        // Trip comes first because it starts the day before; Run at 07:30 and Dinner at 19:00
        // follow by time.
        assertEquals(listOf("Trip", "Run", "Dinner"), listed())
    }

    @Test
    fun monthPickerJumpsToTheChosenMonth() {
        // Three years ahead, far beyond the opening month, so the event can only be listed after
        // the jump.
        val target = YearMonth.now().plusYears(3).withMonth(3)
        insert(userEvent("Far away", target.atDay(4)))
        start()
        assertTrue(main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.actionSearch, 0))
        val dialog = main.shown<MonthPickerDialog>().dialog as AlertDialog
        // The first two NumberPickers in view order are taken as month and then year.
        val (month, year) = viewsIn(dialog.window!!.decorView, NumberPicker::class.java)
        // The month picker counts from 1, so 3 is March.
        month.value = 3
        year.value = target.year
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        eventually {
            assertEquals(target, MainActivity.SelectedMonth)
            // The title uses the full month name followed by the year.
            assertEquals("March ${target.year}", main.findViewById<TextView>(R.id.top_month_title).text.toString())
            assertEquals(listOf("Far away"), listed())
        }
    }

    @Test
    fun drawerWeekNumberItemTogglesWeekNumbers() {
        start()
        val shownNumbers = { cells().count { it.find<View>(R.id.calendarWeekText).visibility == View.VISIBLE } }
        // One week number per row of the month grid, six rows in all.
        assertEquals(6, shownNumbers())
        click(drawerItem(1))
        assertFalse(CustomizationHelper.getShowWeekNumber(main))
        assertEquals(0, shownNumbers())
        // Once numbers are off, the drawer item offers to turn them back on.
        assertEquals(main.getString(R.string.week_number_on), drawerItem(1).find<TextView>(R.id.itemText).text.toString())
        click(drawerItem(1))
        assertEquals(6, shownNumbers())
    }

    @Test
    fun eventsScreenListsTheUserEvents() {
        insert(userEvent("Dentist", today.plusDays(2)), userEvent("Dinner", today),
            EventEntity(title = "New Year", start_date = today, end_date = today, event_type = EventEntity.TYPE_HOLIDAY))
        start()
        click(drawerItem(4))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(EventsActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(EventsActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.events_rv)
        // Dinner today comes before Dentist in two days, and the holiday is left out.
        eventually { assertEquals(listOf("Dinner", "Dentist"), listed(list)) }
        // The rows, drawn in the event colour, stand on the app's background colour as in MainActivity.
        assertEquals(CustomizationHelper.getBackgroundColor(screen), (list.background as ColorDrawable).color)
        // Its delete acts as MainActivity's does.
        click(list.item(1).find(R.id.btnDelete))
        screen.shown<DeleteEventDialog>().ok()
        eventually {
            assertEquals(listOf("Dinner"), listed(list))
            assertEquals(listOf("Dinner"), rows().map { it.title })
        }
    }

    @Test
    fun twiceAWeekEventEditsItsWholeSeriesWithoutAsking() {
        // Today's weekday and the weekday three days on always differ, so the set holds two days.
        val days = setOf(today.dayOfWeek, today.plusDays(3).dayOfWeek)
        // Code 3 is twice a week, with the two days taken from the set.
        insert(EventEntity.getUserManualEventFrom("Gym", today, today, LocalTime.of(9, 0), null, 3, days.first(), days.last()))
        val before = rows()
        start()
        onFirstRow(R.id.btnEdit)
        // The day picker opens at once, with the stored two days checked; no confirm dialog is asked.
        val picker = main.shown<BiWeeklySelectorDialog>().requireView()
        assertTrue(main.supportFragmentManager.fragments.none { it is ConfirmEditEventDialog })
        val list = picker.find<RecyclerView>(R.id.recycler_view)
        // Each day row is checked at its weekday's ordinal, Monday being 0.
        assertEquals(days, DayOfWeek.values().filter { (list.item(it.ordinal) as Checkable).isChecked }.toSet())
        click(picker.find(R.id.btnOK))
        val v = main.shown<EditEventDialog>().requireView()
        v.find<EditText>(R.id.etEventName).setText("Swim")
        click(v.find(R.id.btnOk))
        eventually {
            val after = rows()
            // The whole series is renamed with its dates and days kept, although no confirm dialog
            // was shown.
            assertEquals(before.map { it.start_date }, after.map { it.start_date })
            assertTrue(after.all { it.title == "Swim" && setOf(it.biWeeklyFirstDay, it.biWeeklySecondDay) == days })
        }
    }

    @Test
    fun dayRolloverRefreshesTheDateHeader() {
        val controller = start()
        val header = main.findViewById<TextView>(R.id.current_date_title)
        val fresh = header.text.toString()
        header.text = "yesterday"
        // Setting the stored day back one makes the resume see a new day and rewrite the header.
        main.mToday = today.minusDays(1)
        controller.pause().resume()
        assertEquals(fresh, header.text.toString())
    }

    @Test
    fun speechInputAsksInTheAppLanguage() {
        // The comment names index 2; the speech request must then ask for German as spoken in
        // Germany.
        CustomizationHelper.setCountry(TestSupport.app, 2) // Germany
        start()
        click(drawerItem(3))
        click(main.shown<CreateEventDialog>().requireView().find(R.id.micImageView))
        // The recogniser is started for a result, so it shows up under
        // nextStartedActivityForResult.
        val speech = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.action)
        assertEquals("de-DE", speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    }
}
