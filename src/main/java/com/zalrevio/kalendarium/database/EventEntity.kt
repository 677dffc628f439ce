package com.zalrevio.kalendarium.database

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.zalrevio.kalendarium.web.EventGsonModel

import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime

import java.util.UUID

/**
 * One stored event. A repeating series is stored as one row per occurrence, the rows sharing
 * repeat_event_id. event_type tells where the event comes from (TYPE_* below).
 */
@Entity(tableName = "events")
data class EventEntity(
    @PrimaryKey(autoGenerate = true) var event_id: Long? = null,
    var repeat_event_id: String? = null,
    var title: String? = null,
    var start_date: LocalDate? = null,
    var end_date: LocalDate? = null,
    var event_time: LocalTime? = null,
    var alarm_time: LocalTime? = null,
    // Index into R.array.alarm_repeat_arrays (REPEAT_* below).
    var alarm_repeat_position: Int = REPEAT_NONE,
    var biWeeklyFirstDay: DayOfWeek? = null,
    var biWeeklySecondDay: DayOfWeek? = null,
    var event_type: Int = TYPE_USER,
) {
    val isUserEvent: Boolean get() = event_type == TYPE_USER
    val isHolidayEvent: Boolean get() = event_type == TYPE_HOLIDAY
    val isGoogleEvent: Boolean get() = event_type == TYPE_GOOGLE
    val isBirthdayEvent: Boolean get() = event_type == TYPE_BIRTHDAY
    val isAlarmSet: Boolean get() = alarm_time != null

    fun isRecurring(): Boolean = alarm_repeat_position != REPEAT_NONE

    /** One backup CSV row, in the order of getColumnNames(); null values are written as "". */
    val backupArray: Array<String>
        get() = arrayOf(
            repeat_event_id ?: "", title ?: "", start_date?.toString() ?: "",
            end_date?.toString() ?: "", event_time?.toString() ?: "", alarm_time?.toString() ?: "",
            alarm_repeat_position.toString(), biWeeklyFirstDay?.name ?: "", biWeeklySecondDay?.name ?: ""
        )

    companion object {
        const val TYPE_USER = 0
        const val TYPE_HOLIDAY = 1
        const val TYPE_GOOGLE = 2
        const val TYPE_BIRTHDAY = 3

        const val REPEAT_NONE = 0
        const val REPEAT_DAY = 1
        const val REPEAT_WEEK = 2
        const val REPEAT_TWICE_A_WEEK = 3
        const val REPEAT_TWO_WEEKS = 4
        const val REPEAT_MONTH = 5
        const val REPEAT_YEAR = 6
        const val REPEAT_WEEKDAYS = 7

        /** Occurrences of a repeating event are written for this many years from its start. */
        const val REPEAT_HORIZON_YEARS = 2L

        /** By date, then by event time; a missing time comes first. */
        @JvmField
        val eventTimeComparator: Comparator<EventEntity> =
            compareBy<EventEntity>({ it.start_date }, { it.event_time })

        @JvmStatic
        fun getEventTimeComparator(): Comparator<EventEntity> = eventTimeComparator

        @JvmStatic
        fun getColumnNames(): Array<String> = arrayOf(
            "repeat_event_id", "title", "start_date", "end_date", "event_time", "alarm_time",
            "alarm_repeat_position", "biWeeklyFirstDay", "biWeeklySecondDay"
        )

        /** Reverses backupArray into a new user event; null for a row that is not one (e.g. the header). */
        @JvmStatic
        fun fromBackupArray(values: Array<String>): EventEntity? {
            if (values.size != getColumnNames().size) return null
            fun opt(i: Int): String? = values[i].ifEmpty { null }
            return try {
                EventEntity(
                    repeat_event_id = opt(0),
                    title = values[1],
                    start_date = LocalDate.parse(values[2]),
                    end_date = LocalDate.parse(values[3]),
                    event_time = opt(4)?.let { LocalTime.parse(it) },
                    alarm_time = opt(5)?.let { LocalTime.parse(it) },
                    alarm_repeat_position = values[6].toInt(),
                    biWeeklyFirstDay = opt(7)?.let { DayOfWeek.valueOf(it) },
                    biWeeklySecondDay = opt(8)?.let { DayOfWeek.valueOf(it) },
                )
            } catch (e: Exception) {
                null
            }
        }

        /** A holiday from the server; null without a title or a yyyy-MM-dd date. */
        @JvmStatic
        fun from(gson: EventGsonModel): EventEntity? {
            val title = gson.title ?: return null
            val date = try {
                LocalDate.parse(gson.date ?: return null)
            } catch (e: Exception) {
                return null
            }
            return EventEntity(title = title, start_date = date, end_date = date, event_type = TYPE_HOLIDAY)
        }

        /** A user event; a missing end is the start. A repeating one gets a new series id. */
        @JvmStatic
        fun getUserManualEventFrom(
            title: String,
            startDate: LocalDate?,
            endDate: LocalDate?,
            eventTime: LocalTime,
            alarmTime: LocalTime?,
            alarmRepeatPosition: Int,
            biWeeklyFirstDay: DayOfWeek?,
            biWeeklySecondDay: DayOfWeek?,
        ): EventEntity = EventEntity(
            repeat_event_id = if (alarmRepeatPosition != REPEAT_NONE) UUID.randomUUID().toString() else null,
            title = title,
            start_date = startDate,
            end_date = endDate ?: startDate,
            event_time = eventTime,
            alarm_time = alarmTime,
            alarm_repeat_position = alarmRepeatPosition,
            biWeeklyFirstDay = biWeeklyFirstDay,
            biWeeklySecondDay = biWeeklySecondDay,
        )

        /**
         * The rows of the event's series, ordered by date: the event alone when it does not
         * repeat, otherwise one one-day row per occurrence from its start date up to
         * REPEAT_HORIZON_YEARS later, each with a null event_id and the same repeat_event_id.
         */
        @JvmStatic
        fun getRecurringEventsFrom(event: EventEntity): List<EventEntity> {
            val start = event.start_date
            if (!event.isRecurring() || start == null) return listOf(event)
            val horizon = start.plusYears(REPEAT_HORIZON_YEARS)
            val dates = ArrayList<LocalDate>()
            when (event.alarm_repeat_position) {
                REPEAT_TWICE_A_WEEK, REPEAT_WEEKDAYS -> {
                    val days = if (event.alarm_repeat_position == REPEAT_WEEKDAYS) {
                        DayOfWeek.values().filter { it != DayOfWeek.SATURDAY && it != DayOfWeek.SUNDAY }
                    } else {
                        listOfNotNull(event.biWeeklyFirstDay, event.biWeeklySecondDay)
                    }
                    var date: LocalDate = start
                    while (date.isBefore(horizon)) {
                        if (date.dayOfWeek in days) dates.add(date)
                        date = date.plusDays(1)
                    }
                }
                else -> {
                    var i = 0L
                    var date: LocalDate = start
                    while (date.isBefore(horizon)) {
                        dates.add(date)
                        i++
                        // Counted from the start, so a monthly event on the 31st comes back to the 31st.
                        date = when (event.alarm_repeat_position) {
                            REPEAT_DAY -> start.plusDays(i)
                            REPEAT_WEEK -> start.plusWeeks(i)
                            REPEAT_TWO_WEEKS -> start.plusWeeks(2 * i)
                            REPEAT_MONTH -> start.plusMonths(i)
                            else -> start.plusYears(i)
                        }
                    }
                }
            }
            val seriesId = event.repeat_event_id ?: UUID.randomUUID().toString()
            return dates.map {
                event.copy(event_id = null, repeat_event_id = seriesId, start_date = it, end_date = it)
            }
        }
    }
}
