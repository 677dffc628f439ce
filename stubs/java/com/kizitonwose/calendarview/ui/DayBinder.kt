// Stand-in for the binder types of kizitonwose CalendarView 0.3.x (not served).
package com.kizitonwose.calendarview.ui

import android.view.View
import com.kizitonwose.calendarview.model.CalendarDay

open class ViewContainer(val view: View)

interface DayBinder<T : ViewContainer> {
    /** [view] is an empty day cell (a FrameLayout); the binder fills it. */
    fun create(view: View): T
    fun bind(container: T, day: CalendarDay)
}
