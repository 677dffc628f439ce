/*
 * Hands LiveData streams of EventEntity rows from the DBHelper database to UI observers. User
 * events are fetched once and cached. Month and all-event queries both overwrite one shared field,
 * which clearPreviousObservers and getAllEventsForCurrentMonth then read. Call
 * clearPreviousObservers before starting a new query, or observers stay attached to the old
 * stream.
 */
package com.zalrevio.kalendarium.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.zalrevio.kalendarium.database.DBHelper
import com.zalrevio.kalendarium.database.EventEntity
import org.threeten.bp.YearMonth

class EventViewModel(application: Application) : AndroidViewModel(application) {

    private var mUserEvents: LiveData<List<EventEntity>>? = null
    private var mEventsForMonth: LiveData<List<EventEntity>>? = null

    /**
     * Returns null if any link in the DBHelper chain is null. A null result is not cached, so the
     * next call queries again.
     */
    fun getUserEvents(): LiveData<List<EventEntity>>? {
        if (mUserEvents == null) {
            mUserEvents = DBHelper.getInstance(getApplication())
                    ?.getDB()
                    ?.eventDAO()
                    ?.getUserEvent()
        }
        return mUserEvents
    }

    fun getEventsForMonth(month: YearMonth): LiveData<List<EventEntity>>? {
        // Each call builds a new LiveData and replaces the stored one. The bounds are the month's
        // first day and the day after its last, e.g. for a 30-day month, day 1 and day 1 of the
        // next month.
        mEventsForMonth = DBHelper.getInstance(getApplication())
            ?.getDB()
            ?.eventDAO()
            ?.getAllForPeriod(month.atDay(1), month.atEndOfMonth().plusDays(1))
        return mEventsForMonth
    }

    fun clearPreviousObservers(owner: LifecycleOwner) {
        mEventsForMonth?.removeObservers(owner)
    }

    fun getAllEventsForCurrentMonth() : List<EventEntity>? {
        // Holds only the last value emitted by whichever query was stored last, and is null before
        // any value arrives.
        return mEventsForMonth?.value
    }

    fun getAllEvents(): LiveData<List<EventEntity>>? {
        mEventsForMonth = DBHelper.getInstance(getApplication())
            ?.getDB()
            ?.eventDAO()
            ?.getAll()
        return mEventsForMonth
    }
}
