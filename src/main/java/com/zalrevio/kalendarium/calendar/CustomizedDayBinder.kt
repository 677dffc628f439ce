/*
 * Fills each day cell of the calendar view with the day number, week number, event dots, a holiday
 * circle and the today or selected circle. Font colour, week-number visibility and week start are
 * read from preferences at construction and can be changed through the setters, while typeface and
 * dot colours stay fixed. The setters and setDataMap only change fields, so their effect shows
 * once the calendar binds its cells again. Taps on days of the shown month go to
 * OnSelectDateListener.
 */
package com.zalrevio.kalendarium.calendar

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import com.zalrevio.kalendarium.database.EventEntity
import com.zalrevio.kalendarium.databinding.CalendarDayLayoutBinding
import com.zalrevio.kalendarium.util.CustomizationHelper
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.WeekFields

/**
 * Binds the month calendar's day cells. Colors, week numbers, week start and font start from the
 * stored preferences; the setters override one of them on this binder.
 */
class CustomizedDayBinder(
    private val context: Context,
    private var mDataMap: HashMap<LocalDate, ArrayList<EventEntity>>?,
    private val mListener: OnSelectDateListener
) : DayBinder<CustomizedDayBinder.DayViewContainer> {

    interface OnSelectDateListener {
        fun onSelectDate(localDate: LocalDate)
    }

    private var mSelectedDate: LocalDate? = null
    private var mFontColor = CustomizationHelper.getFontColor(context)
    private var mShowWeekNumber = CustomizationHelper.getShowWeekNumber(context)
    private var mWeekStart = CustomizationHelper.getFirstDayOfWeek(context)
    /**
     * The stored font preference is used as the family name for Typeface.create.
     */
    private val mTypeface = Typeface.create(CustomizationHelper.getFontPref(context), Typeface.NORMAL)
    private val mEventColor = CustomizationHelper.getEventColor(context)
    private val mAlarmedEventColor = CustomizationHelper.getAlarmedEventColor(context)

    fun setDataMap(map: HashMap<LocalDate, ArrayList<EventEntity>>?) {
        mDataMap = map
    }

    fun setSelectedDate(date: LocalDate?) {
        mSelectedDate = date
    }

    fun setFontColor(color: Int) {
        mFontColor = color
    }

    fun setShowWeekNumber(show: Boolean) {
        mShowWeekNumber = show
    }

    fun setWeekStart(day: DayOfWeek) {
        mWeekStart = day
    }

    inner class DayViewContainer(view: View, val binding: CalendarDayLayoutBinding) : ViewContainer(view) {
        var day: CalendarDay? = null

        init {
            view.setOnClickListener {
                // Days from neighbouring months that appear in the grid ignore taps.
                day?.let { if (it.owner == DayOwner.THIS_MONTH) mListener.onSelectDate(it.date) }
            }
        }
    }

    override fun create(view: View): DayViewContainer {
        val binding = CalendarDayLayoutBinding.inflate(LayoutInflater.from(view.context), view as ViewGroup, true)
        // The dot and holiday drawables are built once per cell here, and bind only toggles their
        // visibility.
        binding.calendarDayEventDot.background = circle(mEventColor)
        binding.calendarDayAlarmedEventDot.background = circle(mAlarmedEventColor)
        // A translucent red circle with alpha 90 of 255.
        binding.calendarDayHolidayBackground.background = circle(Color.argb(90, 255, 0, 0))
        return DayViewContainer(view, binding)
    }

    override fun bind(container: DayViewContainer, day: CalendarDay) {
        container.day = day
        val b = container.binding
        val date = day.date
        b.calendarDayText.text = date.dayOfMonth.toString()
        b.calendarDayText.setTextColor(mFontColor)
        b.calendarDayText.typeface = mTypeface
        // The week number sits in the first cell of each row.
        val weekFields = if (mWeekStart == DayOfWeek.MONDAY) WeekFields.ISO else WeekFields.SUNDAY_START
        // A Monday start uses ISO week numbers; any other start uses Sunday-start weeks.
        b.calendarWeekText.text = date.get(weekFields.weekOfWeekBasedYear()).toString()
        b.calendarWeekText.setTextColor(mFontColor)
        // INVISIBLE keeps the view's space, so cells with and without the number keep the same
        // layout.
        b.calendarWeekText.visibility =
            if (mShowWeekNumber && date.dayOfWeek == mWeekStart) View.VISIBLE else View.INVISIBLE

        val inMonth = day.owner == DayOwner.THIS_MONTH
        b.calendarDayText.alpha = if (inMonth) 1f else 0.3f
        // Days outside the month show no dots even when the map has events for them.
        val events = if (inMonth) mDataMap?.get(date) else null
        b.calendarDayEventDot.visibility =
            if (events?.any { !it.isAlarmSet && !it.isHolidayEvent } == true) View.VISIBLE else View.INVISIBLE
        b.calendarDayAlarmedEventDot.visibility =
            if (events?.any { it.isAlarmSet } == true) View.VISIBLE else View.INVISIBLE
        b.calendarDayHolidayBackground.visibility =
            if (events?.any { it.isHolidayEvent } == true) View.VISIBLE else View.INVISIBLE

        // Today is filled, the selected day gets a ring; both can apply to one cell.
        val isToday = inMonth && date == LocalDate.now()
        val isSelected = inMonth && date == mSelectedDate
        var background: GradientDrawable? = null
        if (isToday || isSelected) {
            // Today's fill is the font colour with its alpha replaced by 0x50 (80 of 255), so
            // 0xFFFFFFFF becomes 0x50FFFFFF. A day that is only selected gets a transparent fill.
            background = circle(if (isToday) (mFontColor and 0x00FFFFFF) or 0x50000000 else Color.TRANSPARENT)
            // The ring is 2dp converted to pixels, for example 6 px at density 3.
            if (isSelected) background.setStroke((2 * context.resources.displayMetrics.density).toInt(), mFontColor)
        }
        // Null clears any circle left from the previous day of a recycled cell.
        b.calendarDayBackground.background = background
    }

    private fun circle(color: Int): GradientDrawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.OVAL
        shape.setColor(color)
        return shape
    }
}
