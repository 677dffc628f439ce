/*
 * Supplies the rows of the widget's event list from the local database. The service gives each
 * widget a factory that loads today's events and this month's events synchronously, both at
 * creation and on every data-change notice, and sorts them. The list is laid out as today's rows,
 * then a month-name header, then the month's rows. An empty section still takes one row showing
 * the no-events text, so the list always has at least three rows. getCount and getViewAt must
 * agree on this layout, because the host requests positions from 0 up to getCount minus one.
 */
package com.zalrevio.kalendarium.widget

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.core.content.ContextCompat
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.database.EventEntity
import com.zalrevio.kalendarium.database.DBHelper
import com.zalrevio.kalendarium.util.Constants
import com.zalrevio.kalendarium.util.CustomizationHelper
import com.zalrevio.kalendarium.util.FormatUtils
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.YearMonth
import org.threeten.bp.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.min

class CalendarWidgetService : RemoteViewsService() {

    companion object {
        const val TAG = "CalendarWidgetService"
    }

    // Description on the adapter for the widget list view
    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
        Log.d(TAG, "onGetViewFactory")
        // A new factory is made for each request and the intent is not read, so every widget
        // instance shows the same data.
        return CalendarRemoteViewsFactory(this)
    }

    /**
     * Factory class for events list view adapter that implement [RemoteViewsService.RemoteViewsFactory] interface
     */
    inner class CalendarRemoteViewsFactory(private val context: Context) : RemoteViewsFactory {

        private val dtfTime = DateTimeFormatter.ofPattern("hh:mm a")
        /**
         * Formats the end date, and also the start date when a span crosses months: the day number
         * then the abbreviated month, in the locale from Constants.
         */
        private val dtfDate = DateTimeFormatter.ofPattern("d MMM", Constants.currentCountry())
        /**
         * Formats the start of a span inside one month as the day number and a dash; the dtfDate
         * end date completes it, e.g. "3 -" followed by "5 Mar".
         */
        private val dtfDateStart = DateTimeFormatter.ofPattern("d -")

        /**
         * This month's sorted events. It is null until updateEventsData runs, or when the database
         * chain yields null, and the counts treat null as empty.
         */
        private var mData: List<EventEntity>? = null
        private var mTodayData: List<EventEntity>? = null

        /**
         * Header background color. It is read at construction and read again on every refresh, so
         * a color change shows after the next notify.
         */
        private var mPrimaryColor = CustomizationHelper.getBackgroundColor(context)

        /**
         * Called when your factory is first constructed. The same factory may be shared across multiple intents.
         * You can do heavy lifting like DB calls here
         */
        override fun onCreate() {
            // Loads data before the host first asks for getCount, so the list starts out
            // populated.
            updateEventsData()
        }

        /**
         * Returns the view shown while list items are being loaded.
         */
        override fun getLoadingView(): RemoteViews {
            // You can create a custom loading view (for instance when getViewAt() is slow.)
            // If you return null here, you will get the default loading view.
            return RemoteViews("com.zalrevio.kalendarium", R.layout.widget_loading_view)
        }

        /**
         * Triggered when you call AppWidgetManager notifyAppWidgetViewDataChanged(widget_id) which is asynchronous.
         * This is the method where you should call the backend to retrieve the items.
         */
        override fun onDataSetChanged() {
            Log.d(TAG, "onDataSetChanged")

            updateEventsData()
        }

        /**
         * Similar to getView of Adapter where instead of View you return RemoteViews
         */
        override fun getViewAt(position: Int): RemoteViews {
            // Position map: 2 today events and 3 month events give a count of 6. Positions 0 and 1
            // are today rows, 2 is the header, and 3 to 5 are month rows 0 to 2. With no today
            // events, position 0 is the empty row and the header moves to 1.
            val todayDataSize = mTodayData?.size ?: 0
            val dataSize = mData?.size ?: 0
            val todayEventsCount = if (todayDataSize == 0) { 1 } else { todayDataSize }
            // One more than the month rows, to include the header. With no month events it counts
            // the header plus one empty row.
            val allEventsCount = (if (dataSize == 0) { 2 } else { dataSize + 1 })

            return when {
                position < todayEventsCount -> {
                    if (todayDataSize == 0) {
                        getEmptyItemView()
                    } else {
                        getTodayItemView(position)
                    }
                }
                // The header sits exactly one position after the today block.
                position - todayEventsCount == 0 -> {
                    getMonthHeaderView()
                }
                else -> {
                    // With no month events, the single row after the header shows the no-events
                    // text.
                    if (dataSize == 0) {
                        getEmptyItemView()
                    } else {
                        getMonthItemView(position, todayEventsCount, allEventsCount)
                    }
                }
            }
        }

        private fun getMonthHeaderView(): RemoteViews {
            val row = RemoteViews("com.zalrevio.kalendarium", R.layout.widget_header_item)
            // The month name comes from the current date at draw time, not from the loaded data.
            val month = LocalDate.now().month

            val fontColor = CustomizationHelper.getFontColor(context)

            row.setTextViewText(R.id.tvHeaderTitle, FormatUtils.getMonthName(month))
            row.setTextColor(R.id.tvHeaderTitle, fontColor)
            row.setInt(R.id.tvHeaderTitle, "setBackgroundColor", mPrimaryColor)

            return row
        }

        private fun getTodayItemView(adapterPosition: Int): RemoteViews {
            val event = getTodayEvent(adapterPosition)

            return if (event == null) { getErrorItemView() } else {
                // Imported Google events with an alarm set at exactly 08:00 are shown without a
                // time, like holidays and birthdays.
                val isHourlyGoogleEvent = event.isGoogleEvent && event.isAlarmSet && event.alarm_time == LocalTime.of(8, 0)

                // The holiday layout wins when the imported flags are also set. Only the plain
                // layout has its title color forced to black here.
                val rv = when {
                    event.isHolidayEvent -> {
                        RemoteViews("com.zalrevio.kalendarium", R.layout.widget_list_item_holiday)
                    }
                    event.isGoogleEvent || event.isBirthdayEvent -> {
                        RemoteViews("com.zalrevio.kalendarium", R.layout.widget_list_item_imported)
                    }
                    else -> {
                        val itemView = RemoteViews("com.zalrevio.kalendarium", R.layout.widget_list_item)
                        itemView.setTextColor(R.id.tvEventTitle, ContextCompat.getColor(this@CalendarWidgetService, R.color.black))
                        itemView
                    }
                }

                val timeText = if (event.isHolidayEvent || event.isBirthdayEvent || isHourlyGoogleEvent) {
                    ""
                } else {
                    // Uses the alarm time when present and falls back to the event time.
                    val time = (event.alarm_time ?: event.event_time)
                    val localTimeText = FormatUtils.getFormattedTime(time, this@CalendarWidgetService)
                    "$localTimeText: "
                }

                rv.setTextViewText(R.id.tvEventTitle, timeText + (event.title  ?: ""))
                rv
            }
        }

        private fun getMonthItemView(adapterPosition: Int, todayEventsCount: Int, allEventsCount: Int): RemoteViews {
            val event = getMonthEvent(adapterPosition, todayEventsCount, allEventsCount)

            return if (event == null) {
                getErrorItemView()
            } else {
                val isHourlyGoogleEvent = event.isGoogleEvent && event.isAlarmSet && event.alarm_time == LocalTime.of(8, 0)

                val rv = when {
                    event.isHolidayEvent -> {
                        RemoteViews("com.zalrevio.kalendarium", R.layout.widget_list_item_holiday)
                    }
                    event.isGoogleEvent || event.isBirthdayEvent -> {
                        RemoteViews("com.zalrevio.kalendarium", R.layout.widget_list_item_imported)
                    }
                    else -> {
                        val itemView = RemoteViews("com.zalrevio.kalendarium", R.layout.widget_list_item)
                        itemView.setTextColor(R.id.tvEventTitle, ContextCompat.getColor(this@CalendarWidgetService, R.color.black))
                        itemView
                    }
                }

                val dateText =
                // If this is multiple days event
                    if (event.end_date != null && event.end_date != event.start_date) {
                        val startMonth = event.start_date?.monthValue
                        val endMonth = event.end_date?.monthValue

                        if (startMonth != null && endMonth != null) {
                            // The check compares month numbers only. E.g. the 3rd to the 5th of
                            // one month gives "3 - 5 Mar", while 28 Feb to 2 Mar gives "28 Feb - 2
                            // Mar".
                            if (startMonth == endMonth) {
                                // If months are the same:
                                val startDateText = event.start_date?.format(dtfDateStart)
                                val endDateText = event.end_date?.format(dtfDate)

                                "$startDateText $endDateText"
                            } else {
                                // If months are different
                                val startDateText = event.start_date?.format(dtfDate)
                                val endDateText = event.end_date?.format(dtfDate)
                                "$startDateText - $endDateText"
                            }
                        } else {
                            // If either month value is missing, only the start date is shown, or
                            // an empty string when it is null.
                            event.start_date?.format(dtfDate) ?: ""
                        }
                    } else {
                        // If this single day event
                        event.start_date?.format(dtfDate) ?: ""
                    }

                val timeText = when {
                    event.isHolidayEvent || event.isBirthdayEvent || isHourlyGoogleEvent -> {
                        ""
                    }
                    else -> {
                        val time = (event.alarm_time ?: event.event_time)
                        val localTimeText = FormatUtils.getFormattedTime(time, this@CalendarWidgetService)
                        ", $localTimeText"
                    }
                }

                val dateTimeText = dateText + timeText

                // The final text reads date, optional time, then title, e.g. "5 Mar, <time>:
                // Title". Holidays drop the time part: "5 Mar: Title".
                rv.setTextViewText(R.id.tvEventTitle, "$dateTimeText: " + (event.title ?: ""))
                rv
            }
        }

        private fun getEmptyItemView(): RemoteViews {
            val itemView = RemoteViews("com.zalrevio.kalendarium", R.layout.widget_list_item)
            // Uses the plain event layout with the localized no-events string.
            itemView.setTextViewText(R.id.tvEventTitle, this@CalendarWidgetService.getString(R.string.no_events))

            return itemView
        }

        private fun getErrorItemView(): RemoteViews {
            val itemView = RemoteViews("com.zalrevio.kalendarium", R.layout.widget_list_item)
            // Shown when the event lookup returns null, i.e. when the backing list reference is
            // null.
            itemView.setTextViewText(R.id.tvEventTitle, "Error")

            return itemView
        }

        /**
         * Clamps the position to the range 0 to size minus one. getViewAt calls this only when
         * today's list is non-empty.
         */
        private fun getTodayEvent(adapterPosition: Int): EventEntity? {
            val validIndex = (mTodayData?.size ?: 0).let { size ->
                min(
                    if (size > 0) size - 1 else size,
                    max(0, adapterPosition)
                )
            }
            return mTodayData?.get(validIndex)
        }

        private fun getMonthEvent(adapterPosition: Int, todayEventsCount: Int, allEventsCount: Int): EventEntity? {
            // Skips the today block and the header, e.g. position 5 with 2 today rows gives index
            // 2.
            val adjustedPosition = adapterPosition - todayEventsCount - 1

            val validIndex = adjustedPosition.let { pos ->
                when {
                    pos < 0 -> 0
                    pos >= allEventsCount -> allEventsCount - 1
                    else -> pos
                }
            }.let { index ->
                val maxSafeIndex = (mData?.size ?: 0)
                // Any index not below the list size falls back to the first event.
                if (index < maxSafeIndex) index else 0
            }

            return mData?.get(validIndex)
        }

        /**
         * Return the number of items in the list.
         */
        override fun getCount(): Int {
            // Must match getViewAt's mapping. E.g. 0 today events and 0 month events give 1 + 2 =
            // 3 rows: empty row, header, empty row.
            val todayEventsCount = mTodayData?.size ?: 0
            val allEventsCount = (mData?.size ?:  0)

            val todayEventsCountWithEmptyEvents = if (todayEventsCount == 0) { 1 } else { todayEventsCount }
            val allEventsCountWithEmptyEvents = if (allEventsCount == 0) { 1 + 1 /* for empty event and header */ } else { allEventsCount + 1 /* for header */ }

            return todayEventsCountWithEmptyEvents + allEventsCountWithEmptyEvents
        }

        private fun updateEventsData() {
            val currentDate = LocalDate.now()
            // The month is taken from today's date on each refresh, so the list moves to a new
            // month at the first refresh after that month begins.
            val yearMonth = YearMonth.of(currentDate.year, currentDate.month)

            val db = DBHelper.getInstance(context)
            val eventDao = db?.getDB()?.eventDAO()

            // The blocking query variants are used because these factory callbacks may do work
            // synchronously. A null DAO leaves both lists null.
            mTodayData = eventDao?.getAllForTodaySync(currentDate)
            // Same bounds as the view model uses: the month's first day to the day after its last
            // day.
            mData = eventDao?.getAllForPeriodSync(yearMonth.atDay(1), yearMonth.atEndOfMonth().plusDays(1))

            // Both lists are sorted with EventEntity.eventTimeComparator, so row order follows
            // that comparator rather than query order.
            mTodayData = mTodayData?.sortedWith(EventEntity.eventTimeComparator)
            mData = mData?.sortedWith(EventEntity.eventTimeComparator)

            mPrimaryColor = CustomizationHelper.getBackgroundColor(context)
        }

        /**
         * Returns the number of types of Views that will be returned by this factory. RemoteViews objects returned
         * from getViewAt() should be recycled and are responsible for saving all states. Multiple view type count is
         * the same as multiple layout inflations. This is normally 1 in the common cases.
         */
        override fun getViewTypeCount(): Int = 4

        /**
         * Get the row id of an item.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Item ids are not stable across changes of the underlying data.
         */
        override fun hasStableIds(): Boolean = false

        /**
         * Called when your factory is shutting down.
         */
        override fun onDestroy() {
            /* Unused */
        }
    }
}
