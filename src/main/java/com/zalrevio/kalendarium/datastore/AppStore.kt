/*
 * Keeps the app's small persistent settings in a Preferences DataStore: the version code, review
 * day, notification and over-apps permission flags, first-launch flags, an ad-shown flag and the
 * consent start date. Each setter runs one edit transaction on the store from
 * Context.getDataStore(). Each getter reads one snapshot from a private Flow that maps the store's
 * data and fills in a default for a missing key. getConsentDialogShow combines the consent date
 * with the ad flag and may move that date forward as it reads.
 */
package com.zalrevio.kalendarium.datastore

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.zalrevio.kalendarium.util.Constants
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.threeten.bp.Duration
import org.threeten.bp.LocalDateTime

class AppStore(private val context: Context) {

    /**
     * Sets the flag and the consent start date in one edit, so the 28-day count in
     * getConsentDialogShow starts from this call.
     */
    suspend fun updateIsFirstLaunch() {
        context.getDataStore().edit {  store ->
            store[IS_FIRST_LAUNCH] = false
            store[CONSENT_LAUNCH_DATE] = LocalDateTime.now().format(Constants.CONSENT_DAY_FORMATTER)
        }
    }

    /**
     * Restarts the 28-day consent period at the current moment; only getConsentDialogShow calls
     * it.
     */
    private suspend fun updateConsentLaunchDate() {
        context.getDataStore().edit {  store ->
            store[CONSENT_LAUNCH_DATE] = LocalDateTime.now().format(Constants.CONSENT_DAY_FORMATTER)
        }
    }

    suspend fun successAdShowing() {
        context.getDataStore().edit {  store ->
            store[IS_AD_SHOWING] = true
        }
    }

    /**
     * Clears IS_APP_FIRST_LAUNCH, a different key from the one updateIsFirstLaunch clears;
     * isAppFirstLaunch and isFirstLaunch read them separately.
     */
    suspend fun updateFirstLaunch() {
        context.getDataStore().edit { store ->
            store[IS_APP_FIRST_LAUNCH] = false
        }
    }

    /**
     * This getter and the others like it take a single current value with first() rather than
     * collecting later changes.
     */
    suspend fun isAppFirstLaunch(): Boolean {
        return isAppFirstLaunch.first()
    }

    suspend fun updateReviewDay(newDay: String) {
        context.getDataStore().edit { store ->
            store[KEY_REVIEW_DAY] = newDay
        }
    }

    suspend fun getLastReviewDay(): String {
        return reviewLastDay.first()
    }

    suspend fun getVersionCode(): String {
        return versionCode.first()
    }

    suspend fun updateVersionCode(newVersionCode: String) {
        context.getDataStore().edit { store ->
            store[KEY_VERSION_CODE] = newVersionCode
        }
    }

    suspend fun setIsNotificationDisplayed(isDisplayed: Boolean) {
        context.getDataStore().edit { store ->
            store[KEY_NOTIFICATION] = isDisplayed
        }
    }

    suspend fun isNotificationDisplayed(): Boolean = notification.first()

    suspend fun setIsOverAppsPermissionDisplayed(isDisplayed: Boolean) {
        context.getDataStore().edit { store ->
            store[KEY_OVER_APPS_PERMISSION] = isDisplayed
        }
    }

    suspend fun isOverAppsPermissionDisplayed(): Boolean = displayOverAppsPermission.first()

    suspend fun isFirstLaunch(): Boolean = isFirstLaunch.first()

    // Due once 28 days have passed since the stored consent date and no ad has been shown;
    // the stored date is reset whenever that period has elapsed.
    suspend fun getConsentDialogShow(): Boolean {
        val now = LocalDateTime.now()
        // The stored text was written with the same formatter, so it parses back. If no date is
        // stored, the flow supplies today, which gives 0 days and a false result.
        val firstLaunch = LocalDateTime.parse(firstLaunchDay.first(), Constants.CONSENT_DAY_FORMATTER)
        // toDays truncates, so 27 days and 23 hours counts as 27 and the dialog is not yet due.
        val daysSinceFirstLaunch = Duration.between(firstLaunch, now).toDays()
        val needAd = !isAdShowing.first()

        // For example, a date stored 30 days ago with no ad shown resets the date and returns
        // true, and the next call then counts 0 and returns false. If an ad has been shown, the
        // date is still reset but the result is false.
        if (daysSinceFirstLaunch >= 28L) {
            updateConsentLaunchDate()
        }
        return daysSinceFirstLaunch >= 28L && needAd
    }

    companion object {
        private val KEY_VERSION_CODE = stringPreferencesKey("version")

        private val KEY_NOTIFICATION = booleanPreferencesKey("notification")

        private val KEY_OVER_APPS_PERMISSION = booleanPreferencesKey("over_apps_permission")

        private val IS_APP_FIRST_LAUNCH = booleanPreferencesKey("is_app_first_launch")

        private val KEY_REVIEW_DAY = stringPreferencesKey("key_review_day")

        private val FIRST_LAUNCH_DATE = stringPreferencesKey("first_launch_date")

        private val IS_FIRST_LAUNCH = booleanPreferencesKey("is_first_launch")

        private val IS_CONSENT_ACCESS = booleanPreferencesKey("is_consent_access")

        private val CONSENT_LAUNCH_DATE = stringPreferencesKey("first_launch_date")

        private val IS_AD_SHOWING = booleanPreferencesKey("is_ad_showing")
    }

    /**
     * The initializers run in declaration order during construction and use the constructor's
     * context. Missing keys read as an empty string or false, except the two first-launch flags,
     * which read as true.
     */
    private val versionCode: Flow<String> =
        context.getDataStore().data.map { preferences -> preferences[KEY_VERSION_CODE] ?: "" }

    private val notification: Flow<Boolean> =
        context.getDataStore().data.map { preferences -> preferences[KEY_NOTIFICATION] ?: false }

    private val displayOverAppsPermission: Flow<Boolean> =
        context.getDataStore().data.map { preferences -> preferences[KEY_OVER_APPS_PERMISSION] ?: false }

    private val isAppFirstLaunch: Flow<Boolean> =
        context.getDataStore().data.map { preferences -> preferences[IS_APP_FIRST_LAUNCH] ?: true }

    private val reviewLastDay: Flow<String> =
        context.getDataStore().data.map { preferences -> preferences[KEY_REVIEW_DAY] ?: "" }

    private val isFirstLaunch: Flow<Boolean> =
        context.getDataStore().data.map { preferences -> preferences[IS_FIRST_LAUNCH] ?: true }

    private val firstLaunchDay: Flow<String> =
        context.getDataStore().data.map { preferences ->
            val today = LocalDateTime.now().format(Constants.CONSENT_DAY_FORMATTER)
            preferences[CONSENT_LAUNCH_DATE] ?: today
        }

    private val isAdShowing: Flow<Boolean> =
        context.getDataStore().data.map { preferences -> preferences[IS_AD_SHOWING] ?: false }
}
