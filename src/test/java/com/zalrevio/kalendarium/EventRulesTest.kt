/*
 * Checks EventEntity's rules without any screen: series expansion for each repeat code, the time
 * ordering, and the period query against the DAO. It also checks parsing of server rows and the
 * backup round trip. Each test starts from reset singletons. The event helper builds a manual user
 * event and then writes the requested time back. A null time therefore gives an untimed event,
 * even though the factory itself received noon. dates expands a one-row series and keeps only the
 * start dates.
 */
package com.zalrevio.kalendarium

import com.zalrevio.kalendarium.database.EventEntity
import com.zalrevio.kalendarium.web.EventGsonModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.temporal.ChronoUnit

/** The event rules the screens rest on: series expansion, ordering, period queries, backup and server rows. */
@RunWith(RobolectricTestRunner::class)
class EventRulesTest {
    @Before
    fun setUp() = TestSupport.resetSingletons()

    /**
     * Defaults to a single 09:00 event on one day; repeat is the series code, and first/second are
     * only used by the twice-a-week code.
     */
    private fun event(title: String, start: LocalDate, repeat: Int = 0, end: LocalDate = start, time: LocalTime? = LocalTime.of(9, 0),
                      first: DayOfWeek? = null, second: DayOfWeek? = null) =
        EventEntity.getUserManualEventFrom(title, start, end, time ?: LocalTime.NOON, null, repeat, first, second)
            .also { it.event_time = time }

    /**
     * Each call expands a fresh event titled "x", so results depend only on the start date and the
     * repeat code.
     */
    private fun dates(start: LocalDate, repeat: Int) = EventEntity.getRecurringEventsFrom(event("x", start, repeat)).map { it.start_date }

    @Test
    fun seriesRepeatAtThePeriodTheirPositionNamesUpToTheHorizon() {
        // 2024 is a leap year, so the monthly case below crosses a 29-day February.
        val start = LocalDate.of(2024, 1, 31) // a Wednesday, the 31st of a month
        val single = event("once", start).apply { event_id = 7 }
        // A non-repeating event comes back as the same instance, with its id, not as a copy.
        assertSame(single, EventEntity.getRecurringEventsFrom(single).single())

        val horizon = start.plusYears(EventEntity.REPEAT_HORIZON_YEARS)
        val daily = EventEntity.getRecurringEventsFrom(event("daily", start, 1).apply { event_id = 7 })
        // The horizon itself is excluded: with the two-year horizon the twice-a-week case shows,
        // 2024-01-31 to 2026-01-31 gives 366 + 365 = 731 rows, the last on 2026-01-30.
        assertEquals(start.until(horizon, ChronoUnit.DAYS).toInt(), daily.size)
        assertEquals(horizon.minusDays(1), daily.last().start_date)
        // Expanded rows drop the id, so the database assigns one per row, and each occurrence
        // lasts exactly one day.
        assertTrue(daily.all { it.event_id == null && it.end_date == it.start_date })
        // All occurrences share one non-null series id, which is how the screens later edit or
        // delete a whole series.
        assertNotNull(daily.map { it.repeat_event_id }.distinct().single())

        // Code 2 repeats weekly and code 4 every two weeks.
        assertEquals(listOf(start, start.plusWeeks(1)), dates(start, 2).take(2))
        assertEquals(listOf(start, start.plusWeeks(2)), dates(start, 4).take(2))
        // Counted from the start: the 31st comes back after the short months.
        assertEquals(listOf(start, LocalDate.of(2024, 2, 29), LocalDate.of(2024, 3, 31)), dates(start, 5).take(3))
        // Code 6 repeats yearly; 2025-01-31 is the only repeat because 2026-01-31 equals the
        // horizon, so the whole list has two dates.
        assertEquals(listOf(start, start.plusYears(1)), dates(start, 6))
        val weekdays = dates(start, 7)
        // Code 7 skips weekends: Wed 31 Jan, Thu 1, Fri 2, then Mon 5 Feb.
        assertEquals(listOf(31, 1, 2, 5), weekdays.take(4).map { it!!.dayOfMonth })
        assertTrue(weekdays.none { it!!.dayOfWeek == DayOfWeek.SATURDAY || it.dayOfWeek == DayOfWeek.SUNDAY })
    }

    @Test
    fun twiceAWeekGivesTheTwoChosenDaysOfEachWeek() {
        // The start day is neither chosen day, so the series begins on the next Thursday, not on
        // the start date.
        val start = LocalDate.of(2024, 3, 6) // a Wednesday, between the two days
        val rows = EventEntity.getRecurringEventsFrom(event("gym", start, 3, first = DayOfWeek.TUESDAY, second = DayOfWeek.THURSDAY))
        assertEquals(listOf(LocalDate.of(2024, 3, 7), LocalDate.of(2024, 3, 12), LocalDate.of(2024, 3, 14)), rows.take(3).map { it.start_date })
        assertTrue(rows.all { it.start_date!!.dayOfWeek in setOf(DayOfWeek.TUESDAY, DayOfWeek.THURSDAY) })
        assertEquals(LocalDate.of(2026, 3, 5), rows.last().start_date) // the horizon is 2026-03-06
        // From Wed 6 Mar 2024 to Wed 4 Mar 2026 lie 104 whole weeks with two days each (208), and
        // Thu 5 Mar 2026 adds the last: 209.
        assertEquals(209, rows.size)
        // Each row keeps both chosen days, so an edit can reopen the day picker from any
        // occurrence.
        assertTrue(rows.all { it.biWeeklyFirstDay == DayOfWeek.TUESDAY && it.biWeeklySecondDay == DayOfWeek.THURSDAY })
    }

    @Test
    fun eventTimeComparatorOrdersByDateThenTimeWithNoTimeFirst() {
        val day = LocalDate.of(2024, 5, 2)
        val late = event("late", day, time = LocalTime.of(18, 0))
        val early = event("early", day, time = LocalTime.of(8, 30))
        val untimed = event("untimed", day, time = null)
        val dayBefore = event("before", day.minusDays(1), time = LocalTime.of(23, 0))
        val sorted = listOf(late, early, untimed, dayBefore)
        // The date sorts first, so the day before at 23:00 leads. On the same day an untimed event
        // comes before any timed one. The static getter and the property give the same order.
        assertEquals(listOf("before", "untimed", "early", "late"), sorted.sortedWith(EventEntity.getEventTimeComparator()).map { it.title })
        assertEquals(listOf("before", "untimed", "early", "late"), sorted.sortedWith(EventEntity.eventTimeComparator).map { it.title })
    }

    @Test
    fun periodQueryFindsEveryEventThatOverlapsIt() {
        val may1 = LocalDate.of(2024, 5, 1)
        val june1 = LocalDate.of(2024, 6, 1)
        // The expected set shows the period's start is inclusive and its end exclusive. intoMay,
        // ending 1 May, is found, and wholeMonth is found too. june, starting 1 June, is not
        // found, and neither is aprilOnly, which ends 30 April.
        val rows = listOf(
            event("aprilOnly", may1.minusDays(3), end = may1.minusDays(1)),
            event("intoMay", may1.minusDays(2), end = may1),
            event("inMay", may1.plusDays(9)),
            event("intoJune", LocalDate.of(2024, 5, 31), end = june1.plusDays(1)),
            event("june", june1),
            event("wholeMonth", may1.minusDays(1), end = june1),
        )
        // TestSupport.db hands the block a DAO and returns its result.
        val found = TestSupport.db { dao ->
            dao.insertAll(rows)
            // Only this test's rows count: a thread left over from an earlier test may have reopened an older database.
            dao.getAllForPeriodSync(may1, june1).map { it.title }.filter { t -> rows.any { it.title == t } }
        }
        assertEquals(setOf("intoMay", "inMay", "intoJune", "wholeMonth"), found.toSet())
    }

    @Test
    fun serverRowsWithoutTitleOrValidDateAreDropped() {
        // A missing title, a missing date or a date not in ISO yyyy-MM-dd form each yield null
        // instead of a row.
        assertNull(EventEntity.from(EventGsonModel(null, "2024-01-01")))
        assertNull(EventEntity.from(EventGsonModel("New Year", null)))
        assertNull(EventEntity.from(EventGsonModel("New Year", "01.01.2024")))
        val holiday = EventEntity.from(EventGsonModel("New Year", "2024-01-01"))!!
        assertTrue(holiday.isHolidayEvent && !holiday.isUserEvent)
        // A server row has one date, which becomes both start and end.
        assertEquals(LocalDate.of(2024, 1, 1), holiday.end_date)
    }

    @Test
    fun backupRowRestoresTheSameEvent() {
        // Row [0] of an expanded series already has a null id; the alarm time and both chosen days
        // test that every optional column survives the backup.
        val full = EventEntity.getRecurringEventsFrom(event("gym", LocalDate.of(2024, 3, 7), 3,
            first = DayOfWeek.TUESDAY, second = DayOfWeek.THURSDAY).apply { alarm_time = LocalTime.of(7, 15) })[0]
        val bare = event("note", LocalDate.of(2024, 3, 7), time = null)
        for (e in listOf(full, bare)) {
            // The backup array leaves out the id, so it restores as an equal row with event_id
            // null.
            assertEquals(e.copy(event_id = null), EventEntity.fromBackupArray(e.backupArray))
        }
        // The header row of column names is not a valid event and parses to null.
        assertNull(EventEntity.fromBackupArray(EventEntity.getColumnNames()))
    }
}
