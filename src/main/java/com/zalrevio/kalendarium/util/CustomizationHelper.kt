/*
 * Stores and reads the app's user settings in the default SharedPreferences: calendar colors, font
 * and theme, background images, week layout, time format, country, subscription and reward state,
 * ad unit ids, and launch and consent counters. Companion functions give each setting a typed
 * getter and setter. Each getter falls back to a default when the key is unset, the context is
 * null or the stored text does not parse, so callers never handle raw keys. An instance links the
 * same keys to a CustomizationListener: between registerPrefListener and unregisterPrefListener,
 * each change to an observed key is read back through the matching getter and passed to the
 * listener. The color setters and the time-format change also call
 * CalendarWidget.notifyWidgetDataChanged.
 */
package com.zalrevio.kalendarium.util

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.preference.PreferenceManager
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.widget.CalendarWidget
import org.threeten.bp.DayOfWeek
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

/**
 * Turns raw SharedPreferences change callbacks into typed CustomizationListener events; the
 * instance keeps no setting values of its own and reads each one back from preferences when it
 * changes.
 */
class CustomizationHelper(customizationListener: CustomizationListener, private val mContext: Context?) : SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Receives the events; its type is nullable, so every dispatch goes through a safe call.
     */
    private var mListener: CustomizationListener? = customizationListener

    /**
     * Must be paired with unregisterPrefListener. SharedPreferences holds registered listeners
     * weakly, so the caller has to keep this helper referenced for as long as callbacks are
     * wanted.
     */
    fun registerPrefListener() {
        PreferenceManager.getDefaultSharedPreferences(mContext)
                ?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Removes this helper from the same default preferences it was registered on, so no events
     * reach the listener afterwards.
     */
    fun unregisterPrefListener() {
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Runs after a write has been applied, so each getter below already sees the new value. Keys
     * not listed here, and a null key, match no branch and are ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        Log.d(TAG, " pref $key was changed")
        when (key) {
            PREF_CURRENT_COUNTRY -> mListener?.onCountryChanged()
            // The new value is read through the companion getter, not from sharedPreferences, so
            // the same fallbacks apply as everywhere else; a removed key arrives as its default,
            // for example false here.
            PREF_SUB -> mListener?.onSubStatusChanged(getSubStatus(mContext))
            PREF_APP_LANGUAGE -> mListener?.onLocaleChanged()
            PREF_FIRST_WEEK_DAY -> mListener?.onFirstWeekDayChanged(getFirstDayOfWeek(mContext))
            PREF_FONT -> mListener?.onTextFontChanged(getFontPref(mContext))
            PREF_COLOR_BG -> mListener?.onBackgroundColorChanged(getBackgroundColor(mContext))
            PREF_COLOR_FONT -> mListener?.onTextColorChanged(getFontColor(mContext))
            PREF_COLOR_EVENT -> mListener?.onEventColorChanged(getEventColor(mContext))
            PREF_CALENDAR_PHOTO -> mListener?.onBackgroundImageChanged(getBackgroundImage(mContext))
            PREF_CALENDAR_PHOTO_DEFAULT -> mListener?.onBackgroundDefaultImageChanged(getBackgroundImageDefault(mContext))
            // A time-format change has no value argument; the listener re-reads getTimeFormat
            // itself, and the widget is notified as well so its event times are redrawn.
            PREF_TIME_FORMAT -> {
                mListener?.onTimeFormatChanged()
                mContext?.let { CalendarWidget.notifyWidgetDataChanged(it) }
            }
            PREF_SHOW_WEEK_NUMBERS -> mListener?.onShowWeekNumberChanged(getShowWeekNumber(mContext))
            // Also fires when updateRewardWatchedStatus removes an expired timestamp, in which
            // case isRewardActive now reports false.
            PREF_REWARD_WATCHED -> mListener?.onRewardWatchedStatusChanged(isRewardActive(mContext))
            // Only the banner id key triggers this. setAdsPref writes it in the same commit as the
            // other ad keys, so the listener sees them together.
            PREF_ADMOB_BANNER_ID -> mListener?.onAdmobPrefsChanged()
        }
    }

    companion object {
        const val TAG = "CustomizationHelper"

        /**
         * Key names under which the values are persisted; renaming one makes existing installs
         * read the default instead of their saved value.
         */
        const val PREF_IS_FIRST_RUN: String = "isFirstRun"
        const val PREF_DEFAULT_CALENDAR_PHOTO = "calendarPhotoDefault"

        const val PREF_CURRENT_COUNTRY: String = "currentCountry"

        const val PREF_CALENDAR_PHOTO: String = "calendarPhoto"
        const val PREF_CALENDAR_PHOTO_DEFAULT: String = "calendarPhoto default"
        const val PREF_COLOR_BG: String = "colorBg"
        const val PREF_COLOR_FONT: String = "colorFont"
        const val PREF_COLOR_EVENT: String = "colorEvent"
        const val PREF_FONT: String = "font"
        const val PREF_SHOW_WEEK_NUMBERS: String = "showWeekNumbers"
        const val PREF_FIRST_WEEK_DAY: String = "firstWeekDay"
        const val PREF_APP_LANGUAGE: String = "pref_app_language"

        const val PREF_SUB: String = "prefSub"
        const val PREF_REWARD_WATCHED: String = "rewardWatchedAt"
        const val PREF_ALARM_SOUND_TITLE = "alarmSoundTitle"
        const val PREF_ALARM_SOUND = "alarmSound"

        const val PREF_TIME_FORMAT: String = "prefTimeFormat"
        const val PREF_EXIT_TIMESTAMP: String = "prefExit"

        const val PREF_APP_ID: String = "admobAppId"
        const val PREF_ADMOB_BANNER_ID: String = "admobBannerId"
        const val PREF_ADMOB_BANNER_STATUS: String = "admobBannerStatus"
        const val PREF_ADMOB_INTERSTITIAL_ID: String = "admobInterstitialId"
        const val PREF_ADMOB_INTERSTITIAL_STATUS: String = "admobInterstitialStatus"

        const val PREF_HOLIDAYS_LAST_UPDATE = "holidaysLastUpdate"
        const val PREF_SYNC_GOOGLE_EVENTS = "syncGoogleEvents"
        const val PREF_SYNC_BD_EVENTS = "syncBirthdayEvents"

        const val PREF_LAUNCH_ADS_DAYS = "pref_launch_ads_days"
        const val PREF_ENTER_TO_APP_COUNT = "pref_enter_to_app_count"

        const val PREF_FETCH_ADMIN_EVENTS_FAILED = "pref_fetch_admin_events_failed"

        /**
         * Reads true until setFirstRun(context, false) has been stored.
         */
        fun isFirstRun(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context)?.getBoolean(PREF_IS_FIRST_RUN, true) ?: true
        }

        fun setFirstRun(context: Context?, isFirst: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putBoolean(PREF_IS_FIRST_RUN, isFirst)?.apply()
        }

        fun setDefaultPhoto(context: Context?, isDefaultEnabled: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putBoolean(PREF_DEFAULT_CALENDAR_PHOTO, isDefaultEnabled)?.apply()
        }

        fun setCountry(context: Context?, countryId: Int) {
            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putInt(PREF_CURRENT_COUNTRY, countryId)?.apply()
        }

        /**
         * Returns 0 when no country id has been stored.
         */
        fun getCountry(context: Context?): Int {
            return PreferenceManager.getDefaultSharedPreferences(context)?.getInt(PREF_CURRENT_COUNTRY, 0) ?: 0
        }

        /**
         * Defaults to a 24-hour pattern when unset.
         */
        fun getTimeFormat(context: Context?): String {
            return PreferenceManager.getDefaultSharedPreferences(context)?.getString(PREF_TIME_FORMAT, "HH:mm") ?: "HH:mm"
        }

        /**
         * commit writes synchronously, so the new format is on disk before this returns; the
         * change listener reacts to PREF_TIME_FORMAT either way.
         */
        fun setTimeFormat(context: Context?, format: String) {
            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putString(PREF_TIME_FORMAT, format)?.commit()
        }

        /**
         * Returns -1 when no exit has been recorded yet.
         */
        fun getExitLastTime(context: Context?): Long = PreferenceManager.getDefaultSharedPreferences(context)?.getLong(PREF_EXIT_TIMESTAMP, -1) ?: -1

        /**
         * Stores the current wall-clock time in epoch milliseconds.
         */
        fun setExitLastTime(context: Context?) {
            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putLong(PREF_EXIT_TIMESTAMP, System.currentTimeMillis())?.commit()
        }

        /**
         * Does nothing for a null context. A registered helper then reports the new state through
         * onSubStatusChanged.
         */
        fun setSubStatus(isSub: Boolean, context: Context?) {
            val editor = context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.edit()
            editor?.putBoolean(PREF_SUB, isSub)?.commit()
        }

        fun shouldShowExitDialog(context: Context?): Boolean {
            return false
        }

        /**
         * Reads false when the context is null or nothing has been stored.
         */
        fun getSubStatus(context: Context?): Boolean {
            return context?.let { PreferenceManager.getDefaultSharedPreferences(it).getBoolean(PREF_SUB, false) }
                    ?: false
        }

        /**
         * Clears the stored reward time once the 24-hour window has passed. If the window is still
         * open, or no reward was stored, nothing is written.
         */
        fun updateRewardWatchedStatus(context: Context?) {
            context?.let {
                if (!isRewardActive(it)) {
                    PreferenceManager.getDefaultSharedPreferences(it)?.edit()?.remove(PREF_REWARD_WATCHED)?.apply()
                }
            }
        }

        /**
         * Records the current instant as epoch milliseconds. The ZonedDateTime built from today's
         * date and time in the system zone is simply now.
         */
        fun setRewardWatched(context: Context?) {
            context?.let {
                val editor = PreferenceManager.getDefaultSharedPreferences(it)?.edit()
                val rewardWatched = ZonedDateTime.of(LocalDate.now(), LocalTime.now(),
                        ZoneId.systemDefault())
                editor?.putLong(PREF_REWARD_WATCHED,
                        rewardWatched.toInstant().toEpochMilli())?.commit()
            }
        }

        /**
         * The reward counts as active for 24 hours after setRewardWatched. Example: a reward
         * watched at 10:00 is active until 09:59:59 the next day and inactive from 10:00 on. An
         * unset key reads -1, and a null context also gives false.
         */
        fun isRewardActive(context: Context?): Boolean {
            val currentTime = ZonedDateTime.of(LocalDate.now(), LocalTime.now(), ZoneId.systemDefault())
            context?.let {
                val prefs = PreferenceManager.getDefaultSharedPreferences(it)
                val rewardTimestamp = prefs?.getLong(PREF_REWARD_WATCHED, -1) ?: -1
                if (rewardTimestamp > -1) {
                    val rewardTime = ZonedDateTime.of(
                            LocalDateTime.ofInstant(
                                    Instant.ofEpochMilli(rewardTimestamp),
                                    ZoneId.systemDefault()
                            ), ZoneId.systemDefault())
                    // plusHours on a ZonedDateTime adds elapsed hours, so the window stays 24 real
                    // hours across a daylight-saving shift.
                    return currentTime.isBefore(rewardTime.plusHours(24))
                }
            }
            return false
        }

        fun setAlarmSoundTitle(title: String, context: Context?) {
            setStringPref(context, title, PREF_ALARM_SOUND_TITLE)
        }

        /**
         * Falls back first to the bundled title string, and to an empty string when the context is
         * null.
         */
        fun getAlarmSoundTitle(context: Context?): String {
            return getStringPref(context, PREF_ALARM_SOUND_TITLE) ?: context?.getString(R.string.anthem_name)
                    ?: ""
        }

        fun setAlarmSound(uri: Uri, context: Context?) {
            setStringPref(context, uri.toString(), PREF_ALARM_SOUND)
        }

        /**
         * Parses the stored text as a Uri; when none is stored it returns the bundled raw sound
         * resource.
         */
        fun getAlarmSound(context: Context?): Uri {
            return getStringPref(context, PREF_ALARM_SOUND)?.let { Uri.parse(it) }
                    ?: Uri.parse("android.resource://com.zalrevio.kalendarium/raw/anthem_id")
        }

        /**
         * All five values go through one editor and one commit, so they are written together, and
         * the write has finished before this returns.
         */
        fun setAdsPref(appId: String, bannerId: String, bannerStatus: Int, interstitialId: String, interstitialStatus: Int, context: Context?) {
            if (context != null) {
                val editor = PreferenceManager.getDefaultSharedPreferences(context)?.edit()
                editor?.putString(PREF_APP_ID, appId)
                editor?.putString(PREF_ADMOB_BANNER_ID, bannerId)
                editor?.putInt(PREF_ADMOB_BANNER_STATUS, bannerStatus)
                editor?.putString(PREF_ADMOB_INTERSTITIAL_ID, interstitialId)
                editor?.putInt(PREF_ADMOB_INTERSTITIAL_STATUS, interstitialStatus)
                editor?.commit()
            }
        }

        /**
         * True only when all three ids have been stored. The two status flags are not checked, so
         * an id can be loaded while its ad is disabled.
         */
        fun hasAdPrefsLoaded(context: Context?): Boolean {
            return getAdmobAppId(context) != null && getBannerId(context) != null && getInterstitialId(context) != null
        }

        fun getAdmobAppId(context: Context?): String? {
            return getStringPref(context, PREF_APP_ID)
        }

        private fun setAdmobAppId(context: Context?, appId: String?) {
            setStringPref(context, appId, PREF_APP_ID)
        }

        fun getBannerId(context: Context?): String? {
            return getStringPref(context, PREF_ADMOB_BANNER_ID)
        }

        private fun setBannerId(context: Context?, bannerId: String?) {
            setStringPref(context, bannerId, PREF_ADMOB_BANNER_ID)
        }

        fun getInterstitialId(context: Context?): String? {
            return getStringPref(context, PREF_ADMOB_INTERSTITIAL_ID)
        }

        private fun setInterstitialId(context: Context?, interstitialId: String?) {
            setStringPref(context, interstitialId, PREF_ADMOB_INTERSTITIAL_ID)
        }

        /**
         * Only a stored status of exactly 1 enables the banner; an unset key reads 0, so it stays
         * off until setAdsPref or setBannerStatus stores 1.
         */
        fun isBannerEnabled(context: Context?): Boolean {
            val bannerStatus = getIntPref(context, PREF_ADMOB_BANNER_STATUS)
            return bannerStatus == 1
        }

        fun isInterstitialEnabled(context: Context?): Boolean {
            val interstitialStatus = getIntPref(context, PREF_ADMOB_INTERSTITIAL_STATUS)
            return interstitialStatus == 1
        }

        fun setBannerStatus(context: Context?, status: Int) {
            setIntPref(context, status, PREF_ADMOB_BANNER_STATUS)
        }

        private fun setInterstitialStatus(context: Context?, status: Int) {
            setIntPref(context, status, PREF_ADMOB_INTERSTITIAL_STATUS)
        }

        /**
         * Silently skips the write when the context is null.
         */
        private fun setIntPref(context: Context?, value: Int, prefName: String) {
            if (context != null) {
                val pref = PreferenceManager.getDefaultSharedPreferences(context)
                pref?.edit()?.putInt(prefName, value)?.apply()
            }
        }

        /**
         * Returns 0 both for a null context and for an unset key, so callers cannot tell the two
         * apart.
         */
        private fun getIntPref(context: Context?, prefName: String): Int {
            return context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.getInt(prefName, 0) ?: 0
        }

        /**
         * A null value passed to putString removes the key, so later reads return null again.
         */
        private fun setStringPref(context: Context?, value: String?, prefName: String) {
            if (context != null) {
                val pref = PreferenceManager.getDefaultSharedPreferences(context)
                pref?.edit()?.putString(prefName, value)?.apply()
            }
        }

        /**
         * Returns null when the context is null or the key was never written.
         */
        private fun getStringPref(context: Context?, prefName: String): String? {
            return context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.getString(prefName, null)
        }

        /**
         * Converts the stored epoch milliseconds back into local time in the current system zone;
         * -1, the default for an unset key, means no update has been recorded.
         */
        fun getHolidaysLastUpdate(context: Context?): LocalDateTime? {
            val timestamp = PreferenceManager.getDefaultSharedPreferences(context)?.getLong(PREF_HOLIDAYS_LAST_UPDATE, -1)
            if (timestamp != null && timestamp > -1) {
                return LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(timestamp),
                        ZoneId.systemDefault()
                )
            }
            return null
        }

        /**
         * The local time is read in the system zone and stored as epoch milliseconds, so
         * getHolidaysLastUpdate gets the same value back while the zone stays the same.
         */
        fun setHolidaysLastUpdate(context: Context?, dateTime: LocalDateTime) {
            val timestamp = dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putLong(PREF_HOLIDAYS_LAST_UPDATE, timestamp)?.apply()
        }

        fun getSyncGoogleEvents(context: Context?): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context)?.getBoolean(PREF_SYNC_GOOGLE_EVENTS, false)
                    ?: false
        }

        fun setSyncGoogleEvents(state: Boolean, context: Context?) {
            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putBoolean(PREF_SYNC_GOOGLE_EVENTS, state)?.apply()
        }

        fun getSyncBDEvents(context: Context?): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context)?.getBoolean(PREF_SYNC_BD_EVENTS, false)
                    ?: false
        }

        fun setSyncBDEvents(state: Boolean, context: Context?) {
            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putBoolean(PREF_SYNC_BD_EVENTS, state)?.apply()
        }

        /**
         * Starts from the colorPrimary resource, or gray without a context. A stored code replaces
         * it only if Color.parseColor accepts it, for example "#FF336699"; unparseable text is
         * logged and the default is kept.
         */
        fun getBackgroundColor(context: Context?): Int {
            var bgColor = context?.resources?.getColor(R.color.colorPrimary) ?: Color.GRAY
            val colorCode = PreferenceManager.getDefaultSharedPreferences(context)?.getString(PREF_COLOR_BG, null)
            if (colorCode != null) {
                try {
                    bgColor = Color.parseColor(colorCode)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
            return bgColor
        }

        /**
         * Returns the raw stored code, with a leading '#' when it came through setBackgroundColor,
         * or null if no color has been set.
         */
        fun getBackgroundColorHex(context: Context?): String? {
            return PreferenceManager.getDefaultSharedPreferences(context)?.getString(PREF_COLOR_BG, null)
        }

        /**
         * Adds a missing leading '#', so "336699" is stored as "#336699" and parseColor can read
         * it later. commit finishes before the widget is notified, so it reads the new color.
         */
        fun setBackgroundColor(colorCode: String, context: Context?) {
            val colorCodeNormal = if (!colorCode.startsWith("#")) {
                ("#$colorCode")
            } else {
                colorCode
            }
            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putString(PREF_COLOR_BG, colorCodeNormal)?.commit()
            context?.let { CalendarWidget.notifyWidgetDataChanged(it) }
        }

        /**
         * A null Uri removes the key, so getBackgroundImage returns null afterwards. Either path
         * triggers onBackgroundImageChanged on a registered helper.
         */
        fun setBackgroundImage(context: Context?, file: Uri?) {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            if (file == null) {
                pref?.edit()?.remove(PREF_CALENDAR_PHOTO)?.apply()
            } else {
                pref?.edit()?.putString(PREF_CALENDAR_PHOTO, file.toString())?.apply()
            }
        }

        fun setBackgroundImageDefault(context: Context?, resourceId: Int) {
            val editor = PreferenceManager.getDefaultSharedPreferences(context)?.edit()
            editor?.putInt(PREF_CALENDAR_PHOTO_DEFAULT, resourceId)?.apply()
        }

        /**
         * Returns the stored Uri string parsed back, or null if no image has been set.
         */
        fun getBackgroundImage(context: Context?): Uri? {
            val uri = PreferenceManager.getDefaultSharedPreferences(context)?.getString(PREF_CALENDAR_PHOTO, null)
            return uri?.let { Uri.parse(it) }
        }

        /**
         * Reads 0 when no default image id has been stored.
         */
        fun getBackgroundImageDefault(context: Context?): Int? {
            return PreferenceManager.getDefaultSharedPreferences(context)?.getInt(PREF_CALENDAR_PHOTO_DEFAULT, 0)
        }

        /**
         * Same fallback rule as getBackgroundColor, with date_font_color, or white without a
         * context, as the default.
         */
        fun getFontColor(context: Context?): Int {
            var dateFontColor = context?.resources?.getColor(R.color.date_font_color) ?: Color.WHITE
            val dateFontColorCode = PreferenceManager.getDefaultSharedPreferences(context)?.getString(PREF_COLOR_FONT, null)
            if (dateFontColorCode != null) {
                try {
                    dateFontColor = Color.parseColor(dateFontColorCode)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
            return dateFontColor
        }

        /**
         * Normalizes the code with a leading '#' and commits before notifying the widget, like
         * setBackgroundColor.
         */
        fun setFontColor(colorCode: String, context: Context?) {
            val colorCodeNormal = if (!colorCode.startsWith("#")) {
                ("#$colorCode")
            } else {
                colorCode
            }
            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putString(PREF_COLOR_FONT, colorCodeNormal)?.commit()
            context?.let { CalendarWidget.notifyWidgetDataChanged(it) }
        }

        /**
         * Default is the white color resource, or Color.WHITE without a context, and a parseable
         * stored code overrides it.
         */
        fun getEventColor(context: Context?): Int {
            var eventColor = context?.resources?.getColor(R.color.white) ?: Color.WHITE
            val eventColorCode = PreferenceManager.getDefaultSharedPreferences(context)?.getString(PREF_COLOR_EVENT, null)
            if (eventColorCode != null) {
                try {
                    eventColor = Color.parseColor(eventColorCode)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
            return eventColor
        }

        /**
         * Reads the same PREF_COLOR_EVENT key as getEventColor; only the default differs, the blue
         * resource here instead of white.
         */
        fun getAlarmedEventColor(context: Context?): Int {
            var eventAlarmColor = context?.resources?.getColor(R.color.blue) ?: Color.BLUE
            val eventColorCode = PreferenceManager.getDefaultSharedPreferences(context)?.getString(PREF_COLOR_EVENT, null)
            if (eventColorCode != null) {
                try {
                    eventAlarmColor = Color.parseColor(eventColorCode)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
            return eventAlarmColor
        }

        /**
         * Normalizes and commits the event color, which getEventColor and getAlarmedEventColor
         * both read, then notifies the widget.
         */
        fun setEventColor(colorCode: String, context: Context?) {
            val colorCodeNormal = if (!colorCode.startsWith("#")) {
                ("#$colorCode")
            } else {
                colorCode
            }
            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putString(PREF_COLOR_EVENT, colorCodeNormal)?.commit()
            context?.let { CalendarWidget.notifyWidgetDataChanged(it) }
        }

        /**
         * Week numbers are shown unless they have been turned off explicitly.
         */
        fun getShowWeekNumber(context: Context?): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context)?.getBoolean(PREF_SHOW_WEEK_NUMBERS, true)
                    ?: true
        }

        fun setShowWeekNumber(state: Boolean, context: Context?) {
            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putBoolean(PREF_SHOW_WEEK_NUMBERS, state)?.apply()
        }

        /**
         * Stored values use ISO numbering, with 1 for Monday and 7 for Sunday; DayOfWeek.of throws
         * for anything outside 1 to 7. Constants.WEEKDAY_START supplies the value when nothing is
         * stored.
         */
        fun getFirstDayOfWeek(context: Context?): DayOfWeek {
            val value = PreferenceManager.getDefaultSharedPreferences(context)?.getInt(PREF_FIRST_WEEK_DAY, Constants.WEEKDAY_START.value)
            return DayOfWeek.of(value ?: Constants.WEEKDAY_START.value)
        }

        /**
         * Stores day.value, so Monday is saved as 1, matching what getFirstDayOfWeek expects.
         */
        fun setFirstDayOfWeek(day: DayOfWeek, context: Context?) {
            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putInt(PREF_FIRST_WEEK_DAY, day.value)?.apply()
        }

        /**
         * The stored font overrides the monospace resource value. The literal "monospace" is
         * returned only when both are unavailable, for example with a null context.
         */
        fun getFontPref(context: Context?): String {
            var fontPref = context?.getString(R.string.monospace_value)
            fontPref = PreferenceManager.getDefaultSharedPreferences(context)?.getString(PREF_FONT, fontPref)
            return fontPref ?: "monospace"
        }

        fun setFontPref(fontFamily: String, context: Context?) {
            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putString(PREF_FONT, fontFamily)?.apply()
        }

        /**
         * Maps the stored font value to an app theme by comparing it with the string resources.
         * Any unrecognized value gets the monospace theme, and a null context gets the Roboto
         * theme.
         */
        fun getCurrentThemeResId(context: Context?): Int {
            context?.let {
                val fontPref = getFontPref(context)
                return when (fontPref) {
                    context.getString(R.string.dancing_value) -> R.style.CursiveAppTheme
                    context.getString(R.string.carrois_value) -> R.style.CarroisAppTheme
                    context.getString(R.string.roboto_value) -> R.style.RobotoAppTheme
                    context.getString(R.string.casual_value) -> R.style.CasualAppTheme
                    context.getString(R.string.monospace_value) -> R.style.MonospaceAppTheme
                    context.getString(R.string.serif_bold_value) -> R.style.SerifBoldTheme
                    context.getString(R.string.serif_regular_value) -> R.style.SerifRegularFont
                    context.getString(R.string.serif_monospace_value) -> R.style.SerifMonospaceTheme
                    context.getString(R.string.sans_serif_condensed_regular_value) -> R.style.SansSerifCondensedRegularTheme
                    context.getString(R.string.sans_serif_condensed_bold_value) -> R.style.SansSerifCondensedBoldTheme
                    else -> R.style.MonospaceAppTheme
                }
            }
            return R.style.RobotoAppTheme
        }

        /**
         * Only the cursive and Carrois fonts have their own toolbar theme; every other font, and a
         * null context, uses the Roboto toolbar theme.
         */
        fun getCurrentToolbarThemeResId(context: Context?): Int {
            context?.let {
                val fontPref = getFontPref(context)
                return when (fontPref) {
                    context.getString(R.string.dancing_value) -> R.style.ToolbarCursiveTheme
                    context.getString(R.string.carrois_value) -> R.style.ToolbarCarroisTheme
                    else -> R.style.ToolbarRobotoTheme
                }
            }
            return R.style.ToolbarRobotoTheme
        }

        /**
         * Dates are compared as ISO text from LocalDate.toString, and the empty default never
         * matches one, so a first call always counts. The counter starts at 1: calls on a day with
         * no ad store 2, then 3, and the next call returns true, records today and resets to 1.
         * The counter carries over days without an ad, so two entries one day and one the next
         * also give true.
         */
        fun allow2ShowLauncherAds(context: Context): Boolean {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val today = LocalDate.now().toString()
            val lastAdsDay = sharedPreferences.getString(PREF_LAUNCH_ADS_DAYS, "")
            val applicationEnterCnt = sharedPreferences.getInt(PREF_ENTER_TO_APP_COUNT, 1)

            // Launcher ads are allowed at most once a day, on the third app entry.
            if (today != lastAdsDay) {
                if (applicationEnterCnt >= 3) {
                    sharedPreferences.edit().putString(PREF_LAUNCH_ADS_DAYS, today).apply()
                    // Resetting to 1 here means the next day again needs two counted entries
                    // before an ad is allowed.
                    sharedPreferences.edit().putInt(PREF_ENTER_TO_APP_COUNT, 1).apply()
                    return true
                }
                val cnt = applicationEnterCnt + 1
                sharedPreferences.edit().putInt(PREF_ENTER_TO_APP_COUNT, cnt).apply()
                return false
            }
            // Once an ad has been shown today, later calls return false without touching the
            // counter.
            return false
        }

        /**
         * The stored flag is the success state passed in: false marks a failed fetch, true a
         * successful one.
         */
        fun setFetchAdminEventsStatus(context: Context?, isFetched: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_FETCH_ADMIN_EVENTS_FAILED, isFetched).apply()
        }

        /**
         * True when the last fetch succeeded. An unset flag reads as true, so no retry is queued
         * before a fetch has failed.
         */
        fun getFetchAdminEventsStatus(context: Context?): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context)?.getBoolean(PREF_FETCH_ADMIN_EVENTS_FAILED, true) ?: true
        }

        /**
         * Any exception while reading is turned into null, the same result as an unset language.
         */
        fun getLanguage(context: Context): String? {
            return try {
                PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_APP_LANGUAGE, null)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * The language is written asynchronously with apply. If the write throws, the exception is
         * caught and the change is dropped.
         */
        fun setLanguage(context: Context, language: String) {
            try {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_APP_LANGUAGE, language).apply()

            } catch (e: Exception) {
            }
        }

        /**
         * Stored as text formatted with Constants.CONSENT_DAY_FORMATTER; isConsentShow parses it
         * with the same formatter, so both must stay in step.
         */
        fun setFirstLaunchDate(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putString(PREF_IS_FIRST_RUN_DAY, LocalDateTime.now().format(Constants.CONSENT_DAY_FORMATTER))?.apply()
        }

        /**
         * Once set, isConsentShow returns false from then on, because nothing here sets it back.
         */
        fun setAdSuccess(context: Context?) {
            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putBoolean(PREF_AD_SUCCESS_SHOW, true)?.apply()
        }

        /**
         * An unset start date reads as now, giving 0 days. Duration.toDays truncates, so 27 days
         * and 23 hours still count as 27. From 28 days on, the start date is reset to now, so each
         * 28-day period gives at most one true result, and only while no ad success has been
         * recorded.
         */
        fun isConsentShow(context: Context?): Boolean {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // The stored text must parse with CONSENT_DAY_FORMATTER as a date-time; otherwise
            // LocalDateTime.parse throws.
            val firstDate = LocalDateTime.parse(sp.getString(PREF_IS_FIRST_RUN_DAY, LocalDateTime.now().format(Constants.CONSENT_DAY_FORMATTER)), Constants.CONSENT_DAY_FORMATTER)
            val now = LocalDateTime.now()

            val days = Duration.between(firstDate, now).toDays()

            val isSuccess = sp.getBoolean(PREF_AD_SUCCESS_SHOW, false)


            if (days >= 28) {
                // The reset runs whether or not an ad success was recorded, so the 28-day count
                // restarts in both cases.
                sp.edit().putString(PREF_IS_FIRST_RUN_DAY, LocalDateTime.now().format(Constants.CONSENT_DAY_FORMATTER)).apply()
            }
            return isSuccess.not() && days >= 28
        }

        private val PREF_IS_FIRST_RUN_DAY = "first_launch_date"
        private val PREF_AD_SUCCESS_SHOW = "ad_success_show"
        private val IS_FIRST_LAUNCH = "is_first_launch"
        private val IS_CONSENT_ACCESS = "is_consent_access"
    }
}
