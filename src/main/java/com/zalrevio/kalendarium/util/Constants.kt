package com.zalrevio.kalendarium.util

import com.zalrevio.kalendarium.App
import java.util.Locale
import org.threeten.bp.DayOfWeek
import org.threeten.bp.format.DateTimeFormatter

object Constants {
    val WEEKDAY_START: DayOfWeek = DayOfWeek.MONDAY

    // Both formatted and parsed, so it holds date and time fields.
    val CONSENT_DAY_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    // Same order as R.array.country_array; the stored country is an index into it.
    private val COUNTRY_LOCALES = arrayOf(
        Locale("en", "US"),
        Locale("en", "GB"),
        Locale("de", "DE"),
        Locale("fr", "FR"),
        Locale("es", "ES"),
        Locale("it", "IT"),
        Locale("pl", "PL"),
        Locale("uk", "UA"),
        Locale("pt", "BR"),
        Locale("en", "IN")
    )

    fun currentCountry(): Locale = COUNTRY_LOCALES[CustomizationHelper.getCountry(App.INSTANCE)]
}
