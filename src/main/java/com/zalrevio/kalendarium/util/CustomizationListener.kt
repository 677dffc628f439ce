/*
 * Callback set for preference changes. Most methods carry the new value. Country, locale, time
 * format and ad-prefs changes carry nothing, so a listener has to read those values itself.
 */
package com.zalrevio.kalendarium.util

import android.net.Uri
import org.threeten.bp.DayOfWeek

/**
 * Typed preference changes, sent by CustomizationHelper.onSharedPreferenceChanged.
 */
interface CustomizationListener {
    fun onCountryChanged()
    fun onSubStatusChanged(isSubscribed: Boolean)
    fun onLocaleChanged()
    fun onFirstWeekDayChanged(firstDayOfWeek: DayOfWeek)
    fun onTextFontChanged(font: String?)
    fun onBackgroundColorChanged(color: Int)
    fun onTextColorChanged(color: Int)
    fun onEventColorChanged(color: Int)
    fun onBackgroundImageChanged(uri: Uri?)
    fun onBackgroundDefaultImageChanged(imageResourceId: Int?)
    fun onTimeFormatChanged()
    fun onShowWeekNumberChanged(show: Boolean)
    fun onRewardWatchedStatusChanged(isRewardWatched: Boolean)
    fun onAdmobPrefsChanged()
}
