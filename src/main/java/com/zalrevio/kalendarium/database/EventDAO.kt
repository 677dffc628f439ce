/*
 * Room queries on the events table: inserts, deletes by row, series or type, and reads as LiveData
 * or as blocking lists that share the same SQL. Events are split by event_type into user events
 * and holidays through the helpers at the end.
 */
package com.zalrevio.kalendarium.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

import org.threeten.bp.LocalDate

/**
 * The period queries return every event that overlaps [fromDate, toExclusive), so an event over
 * several days is found on each of its days.
 */
@Dao
abstract class EventDAO {
    @Insert
    abstract fun insert(event: EventEntity)

    @Insert
    abstract fun insertAll(events: List<EventEntity>)

    /** Deletes by event_id. */
    @Delete
    abstract fun deleteSingleEvent(event: EventEntity)

    @Query("DELETE FROM events WHERE repeat_event_id = :repeatEventId")
    abstract fun deleteAllRecurringEventsBy(repeatEventId: String)

    /**
     * Returns the rows of one series, earliest first.
     */
    @Query("SELECT * FROM events WHERE repeat_event_id = :repeatEventId ORDER BY start_date")
    abstract fun getAllRecurringEventsBy(repeatEventId: String): List<EventEntity>

    @Query("SELECT * FROM events ORDER BY start_date, event_time")
    abstract fun getAll(): LiveData<List<EventEntity>>

    /**
     * Overlap test: an event ending on fromDate is included, and one starting on toExclusive is
     * not. Comparing dates as text works because they are stored in ISO form.
     */
    @Query("SELECT * FROM events WHERE start_date < :toExclusive AND end_date >= :fromDate ORDER BY start_date, event_time")
    abstract fun getAllForPeriod(fromDate: LocalDate, toExclusive: LocalDate): LiveData<List<EventEntity>>

    @Query("SELECT * FROM events WHERE start_date < :toExclusive AND end_date >= :fromDate ORDER BY start_date, event_time")
    abstract fun getAllForPeriodSync(fromDate: LocalDate, toExclusive: LocalDate): List<EventEntity>

    /**
     * Both ends are inclusive, so an event that starts or ends on date counts for that day.
     */
    @Query("SELECT * FROM events WHERE start_date <= :date AND end_date >= :date ORDER BY event_time")
    abstract fun getAllForTodaySync(date: LocalDate): List<EventEntity>

    @Query("SELECT * FROM events WHERE event_type = :type ORDER BY start_date, event_time")
    abstract fun getByType(type: Int): LiveData<List<EventEntity>>

    @Query("SELECT * FROM events WHERE event_type = :type ORDER BY start_date, event_time")
    abstract fun getByTypeSync(type: Int): List<EventEntity>

    /**
     * Removes every row of the given type in one statement.
     */
    @Query("DELETE FROM events WHERE event_type = :type")
    abstract fun deleteByType(type: Int)

    fun getUserEvent(): LiveData<List<EventEntity>> = getByType(EventEntity.TYPE_USER)

    val allUserEvents: List<EventEntity>
        get() = getByTypeSync(EventEntity.TYPE_USER)

    /** Removes the holidays that came from the server. */
    fun deleteAllAdminEvents() = deleteByType(EventEntity.TYPE_HOLIDAY)
}
