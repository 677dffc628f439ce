// Stand-in for com.kizitonwose.calendarview.CalendarView of kizitonwose CalendarView 0.3.x (not
// served): a horizontally paging list of month pages, each six weeks of seven day cells.
package com.kizitonwose.calendarview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.CalendarMonth
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import org.threeten.bp.DayOfWeek
import org.threeten.bp.YearMonth
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.ChronoUnit

class CalendarView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    var dayBinder: DayBinder<*>? = null
        set(value) {
            field = value
            adapter?.notifyDataSetChanged()
        }

    var monthScrollListener: ((CalendarMonth) -> Unit)? = null

    private var startMonth: YearMonth? = null
    private var monthCount = 0
    private var firstDayOfWeek = DayOfWeek.MONDAY
    private var position = 0
    private var lastReported: CalendarMonth? = null

    init {
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        PagerSnapHelper().attachToRecyclerView(this)
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                val manager = layoutManager as LinearLayoutManager
                val first = manager.findFirstCompletelyVisibleItemPosition()
                    .takeIf { it != RecyclerView.NO_POSITION } ?: manager.findFirstVisibleItemPosition()
                if (first != RecyclerView.NO_POSITION) position = first
                reportMonth()
            }
        })
    }

    fun setup(startMonth: YearMonth, endMonth: YearMonth, firstDayOfWeek: DayOfWeek) {
        this.startMonth = startMonth
        this.monthCount = ChronoUnit.MONTHS.between(startMonth, endMonth).toInt() + 1
        this.firstDayOfWeek = firstDayOfWeek
        position = 0
        lastReported = null
        adapter = MonthAdapter()
        post { reportMonth() }
    }

    fun scrollToMonth(month: YearMonth) {
        val index = indexOf(month)
        if (index < 0) return
        position = index
        scrollToPosition(index)
        post { reportMonth() }
    }

    fun notifyDateChanged(date: LocalDate) {
        // The date can also show as an in/out day on the neighbouring months' pages.
        val month = YearMonth.from(date)
        for (m in listOf(month.minusMonths(1), month, month.plusMonths(1))) {
            val index = indexOf(m)
            if (index >= 0) adapter?.notifyItemChanged(index)
        }
    }

    fun notifyMonthChanged(month: YearMonth) {
        val index = indexOf(month)
        if (index >= 0) adapter?.notifyItemChanged(index)
    }

    private fun indexOf(month: YearMonth): Int {
        val start = startMonth ?: return -1
        val index = ChronoUnit.MONTHS.between(start, month).toInt()
        return if (index in 0 until monthCount) index else -1
    }

    private fun reportMonth() {
        val start = startMonth ?: return
        if (position !in 0 until monthCount) return
        val month = monthAt(start.plusMonths(position.toLong()))
        if (month == lastReported) return
        lastReported = month
        monthScrollListener?.invoke(month)
    }

    private fun monthAt(yearMonth: YearMonth): CalendarMonth {
        val first = yearMonth.atDay(1)
        val offset = (first.dayOfWeek.value - firstDayOfWeek.value + 7) % 7
        val gridStart = first.minusDays(offset.toLong())
        // Every month here gets six weeks of 42 days, with trailing rows of next-month days; by
        // default (outDateStyle END_OF_ROW) the real library ends the grid with the month's last
        // week.
        val days = (0 until DAYS).map { i ->
            val date = gridStart.plusDays(i.toLong())
            val dateMonth = YearMonth.from(date)
            val owner = when {
                dateMonth.isBefore(yearMonth) -> DayOwner.PREVIOUS_MONTH
                dateMonth.isAfter(yearMonth) -> DayOwner.NEXT_MONTH
                else -> DayOwner.THIS_MONTH
            }
            CalendarDay(date, owner)
        }
        return CalendarMonth(yearMonth, days.chunked(7))
    }

    private class MonthHolder(page: LinearLayout, val cells: List<FrameLayout>) : RecyclerView.ViewHolder(page) {
        var binder: DayBinder<*>? = null
        var containers: List<ViewContainer> = emptyList()
    }

    private inner class MonthAdapter : RecyclerView.Adapter<MonthHolder>() {

        override fun getItemCount() = monthCount

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthHolder {
            val page = LinearLayout(parent.context)
            page.orientation = LinearLayout.VERTICAL
            page.layoutParams = RecyclerView.LayoutParams(MATCH, MATCH)
            val cells = ArrayList<FrameLayout>()
            repeat(DAYS / 7) {
                val row = LinearLayout(parent.context)
                page.addView(row, LinearLayout.LayoutParams(MATCH, 0, 1f))
                repeat(7) {
                    val cell = FrameLayout(parent.context)
                    row.addView(cell, LinearLayout.LayoutParams(0, MATCH, 1f))
                    cells.add(cell)
                }
            }
            return MonthHolder(page, cells)
        }

        @Suppress("UNCHECKED_CAST")
        override fun onBindViewHolder(holder: MonthHolder, position: Int) {
            val binder = dayBinder as DayBinder<ViewContainer>?
            if (holder.binder !== binder) {
                // A new binder creates its own day views in fresh cells.
                holder.cells.forEach { it.removeAllViews() }
                holder.containers = binder?.let { b -> holder.cells.map { b.create(it) } } ?: emptyList()
                holder.binder = binder
            }
            if (binder == null) return
            val days = monthAt(startMonth!!.plusMonths(position.toLong())).weekDays.flatten()
            days.forEachIndexed { i, day -> binder.bind(holder.containers[i], day) }
        }
    }

    private companion object {
        const val DAYS = 42
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
