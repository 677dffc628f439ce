package com.zalrevio.kalendarium.util

import android.content.Context
import com.zalrevio.kalendarium.database.EventEntity
import java.text.SimpleDateFormat
import java.util.Calendar
import org.threeten.bp.LocalTime
import org.threeten.bp.Month
import org.threeten.bp.format.DateTimeFormatter

object FormatUtils {
    /**
     * Uses the stored time format ("HH:mm" or "hh:mm a"); a null time gives "".
     */
    fun getFormattedTime(time: LocalTime?, context: Context?): String {
        val formatter = DateTimeFormatter.ofPattern(CustomizationHelper.getTimeFormat(context), Constants.currentCountry())
        return time?.format(formatter) ?: ""
    }

    fun getWidgetDateFormatPattern(): String = "EEEE, d MMMM"

    fun getAlarmDateFormatPattern(): String = "EEEE, d MMMM yyyy"

    fun getToolbarDateFormatPattern(): String = "d MMMM yyyy"

    /**
     * Stand-alone month name ("LLLL"), e.g. "styczeń" rather than "stycznia" in Polish.
     */
    fun getMonthName(month: Month): String {
        val calendar = Calendar.getInstance()
        calendar.set(2000, month.value - 1, 1)
        return SimpleDateFormat("LLLL", Constants.currentCountry()).format(calendar.time)
    }

    fun firstLetterUpperCase(text: String): String =
        text.replaceFirstChar { it.titlecase(Constants.currentCountry()) }

    /**
     * The start date, or "start - end" for an event over several days.
     */
    fun getDateTextFor(event: EventEntity, pattern: String): String {
        val formatter = DateTimeFormatter.ofPattern(pattern, Constants.currentCountry())
        val startText = event.start_date?.format(formatter) ?: ""
        val end = event.end_date
        return if (end != null && end != event.start_date) "$startText - ${end.format(formatter)}" else startText
    }
}
