/*
 * Robolectric tests for the home-screen calendar widget. They cover the list rows built by
 * CalendarWidgetService's factory, the header and midnight refresh alarm set by CalendarWidget,
 * and the redraw after the colour setting changes. Events are inserted straight into the database,
 * and factory calls that reach Room run through TestSupport.db off the main thread. Expected
 * strings are built from today's date with US-locale formatters, so they follow the day on which
 * the tests run.
 */
package com.zalrevio.kalendarium

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.FrameLayout
import android.widget.RemoteViewsService
import android.widget.TextView
import com.zalrevio.kalendarium.database.EventEntity
import com.zalrevio.kalendarium.util.CustomizationHelper
import com.zalrevio.kalendarium.widget.CalendarWidget
import com.zalrevio.kalendarium.widget.CalendarWidgetService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app get() = TestSupport.app
    /**
     * The shadow creates widgets and returns the views drawn for them.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val today = LocalDate.now()
    private val monthName = today.month.getDisplayName(TextStyle.FULL, Locale.US)
    /**
     * Gives the day without padding and the short month name, the form the month rows use.
     */
    private val dayMonth = DateTimeFormatter.ofPattern("d MMM", Locale.US)

    @Before
    fun setUp() = TestSupport.resetSingletons()

    /**
     * By default an event lasts one day, starts at 09:00, has no alarm and is of user type.
     */
    private fun add(title: String, start: LocalDate, end: LocalDate = start, time: LocalTime? = LocalTime.of(9, 0),
                    alarm: LocalTime? = null, type: Int = EventEntity.TYPE_USER) = TestSupport.db {
        it.insert(EventEntity(title = title, start_date = start, end_date = end, event_time = time, alarm_time = alarm, event_type = type))
    }

    /** The list factory the home screen binds to; it is called on a binder thread (Room refuses the main one). */
    private fun factory(): RemoteViewsService.RemoteViewsFactory {
        val service = Robolectric.setupService(CalendarWidgetService::class.java)
        // onCreate loads data from Room, so it also runs through TestSupport.db.
        return service.onGetViewFactory(Intent(app, CalendarWidgetService::class.java)).also { f -> TestSupport.db { f.onCreate() } }
    }

    /**
     * Each row is inflated into a throwaway FrameLayout. Event rows carry tvEventTitle and header
     * rows carry tvHeaderTitle, and the text comes from whichever of the two exists.
     */
    private fun rows(factory: RemoteViewsService.RemoteViewsFactory) = List(factory.count) { i ->
        val row = factory.getViewAt(i).apply(app, FrameLayout(app))
        (row.findViewById<TextView>(R.id.tvEventTitle) ?: row.findViewById(R.id.tvHeaderTitle)).text.toString()
    }

    @Test
    fun listShowsTodaysEventsMonthHeaderAndMonthEvents() {
        val factory = factory()
        // An empty database still gives three rows: a placeholder for today, the month header and
        // a placeholder for the month.
        assertEquals(listOf("No events", monthName, "No events"), rows(factory))

        // If today is the 1st, the other event goes on the 2nd; otherwise it goes on the 1st.
        // Either way it stays in this month and on a different day from today.
        val other = if (today.dayOfMonth == 1) today.plusDays(1) else today.withDayOfMonth(1)
        add("Lunch", today, time = LocalTime.NOON)
        add("Dentist", other, alarm = LocalTime.of(8, 30))
        TestSupport.db { factory.onDataSetChanged() }
        // Month rows carry the date, and the Dentist row shows its 08:30 alarm rather than the
        // 09:00 start. Today's Lunch appears both as a bare "12:00: Lunch" row and again in the
        // month list, which is ordered by date.
        val month = listOf(other to "${other.format(dayMonth)}, 08:30: Dentist", today to "${today.format(dayMonth)}, 12:00: Lunch")
        assertEquals(listOf("12:00: Lunch", monthName) + month.sortedBy { it.first }.map { it.second }, rows(factory))
    }

    @Test
    fun monthRowsShowRangesAndNoTimeForHolidaysAndMorningImports() {
        val first = today.withDayOfMonth(1)
        add("Trip", first, first.plusDays(1))
        add("Ski", first.minusDays(2), first)
        add("Christmas", first, time = null, type = EventEntity.TYPE_HOLIDAY)
        add("Call", first, alarm = LocalTime.of(8, 0), type = EventEntity.TYPE_GOOGLE)
        val rows = rows(factory())
        val d1 = first.format(dayMonth)
        // Trip stays within the month, so its start shows only the day number. Ski starts in the
        // previous month, so both ends show day and month. The holiday without a time and the
        // imported event alarmed at 08:00 show no time at all. Only membership is checked, not
        // order.
        for (row in listOf("1 - ${first.plusDays(1).format(dayMonth)}, 09:00: Trip", "${first.minusDays(2).format(dayMonth)} - $d1, 09:00: Ski",
                "$d1: Christmas", "$d1: Call")) {
            assertTrue("$row in $rows", row in rows)
        }
    }

    @Test
    fun updateShowsTodayAndArmsOneMidnightAlarm() {
        val id = widgets.createWidget(CalendarWidget::class.java, R.layout.widget_layout)
        val header = widgets.getViewFor(id).findViewById<TextView>(R.id.tvTodayText)
        assertEquals(today.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.US)), header.text.toString())

        CalendarWidget.notifyWidgetDataChanged(app)
        TestSupport.settle()
        // single() requires that notifying the widget arms exactly one alarm, and it must fire at
        // the next midnight in the system zone.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.triggerAtMs)
        val intent = shadowOf(alarm.operation).savedIntent
        assertTrue(shadowOf(alarm.operation).isBroadcast)
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, intent.action)
        assertEquals(CalendarWidget::class.java.name, intent.component?.className)
        assertEquals(listOf(id), intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)?.toList())
    }

    @Test
    fun colourSettingRedrawsTheWidget() {
        val id = widgets.createWidget(CalendarWidget::class.java, R.layout.widget_layout)
        // The colour is hex RRGGBB without '#'. The header is expected to turn fully opaque red,
        // equal to Color.RED.
        CustomizationHelper.setBackgroundColor("FF0000", app)
        TestSupport.settle()
        val header = widgets.getViewFor(id).findViewById<TextView>(R.id.tvTodayText)
        assertEquals(Color.RED, (header.background as ColorDrawable).color)
    }
}
