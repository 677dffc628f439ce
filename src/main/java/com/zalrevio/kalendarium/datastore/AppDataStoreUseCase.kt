/*
 * Each method runs one AppStore call inside runBlocking, so the calling thread waits for the
 * DataStore read or write to finish and then gets its result directly.
 */
package com.zalrevio.kalendarium.datastore

import kotlinx.coroutines.runBlocking

/**
 * Blocking bridge to AppStore for non-suspending callers: each read returns the stored value and
 * each write is done when the call returns.
 */
class AppDataStoreUseCase(private val store: AppStore) {
    fun getVersionCode(): String = runBlocking { store.getVersionCode() }

    /**
     * Setters have expression bodies, so each returns whatever the store call returns.
     */
    fun updateVersionCode(versionCode: String) = runBlocking { store.updateVersionCode(versionCode) }

    /**
     * Reads give the store's result unchanged; no default or caching is added here.
     */
    fun isAppFirstLaunch(): Boolean = runBlocking { store.isAppFirstLaunch() }

    fun updateFirstLaunch() = runBlocking { store.updateFirstLaunch() }

    fun getLastReviewDay(): String = runBlocking { store.getLastReviewDay() }

    fun updateLastReviewDay(day: String) = runBlocking { store.updateReviewDay(day) }

    fun isNotificationDisplayed(): Boolean = runBlocking { store.isNotificationDisplayed() }

    fun setIsNotificationDisplayed(isDisplayed: Boolean) = runBlocking { store.setIsNotificationDisplayed(isDisplayed) }

    fun isOverAppsPermissionDisplayed(): Boolean = runBlocking { store.isOverAppsPermissionDisplayed() }

    fun setIsOverAppsPermissionDisplayed(isDisplayed: Boolean) =
        runBlocking { store.setIsOverAppsPermissionDisplayed(isDisplayed) }
}
