package com.zalrevio.kalendarium

import android.app.Activity
import android.os.Bundle
import android.os.PowerManager
import com.zalrevio.kalendarium.database.DBHelper
import com.zalrevio.kalendarium.database.EventDAO
import com.zalrevio.kalendarium.util.AdmobHelper
import com.zalrevio.kalendarium.util.PlayBillingClient
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.Executors

/** Shared set-up for the Robolectric tests: each test starts with a fresh application. */
object TestSupport {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** Drops the process-wide singletons, which outlive Robolectric's per-test application. */
    fun resetSingletons() {
        for (cls in listOf(DBHelper::class.java, AdmobHelper::class.java, PlayBillingClient::class.java)) {
            cls.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        }
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    /** WorkManager's test instance, running work on a background thread (Room refuses the main one). */
    fun startTestWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
    }

    /** Room refuses the main thread; runs a DAO call on another thread and waits for it. */
    fun <T> db(block: (EventDAO) -> T): T {
        val dao = DBHelper.getInstance(app).db.eventDAO()
        return Executors.newSingleThreadExecutor().submit<T> { block(dao) }.get()
    }

    /** Ends [controller] as a killed process does and starts its screen again from the saved state. */
    fun <T : Activity> restore(controller: ActivityController<T>): T {
        val state = Bundle()
        controller.saveInstanceState(state).pause().stop().destroy()
        return Robolectric.buildActivity(controller.get().javaClass).setup(state).get().also { ShadowLooper.idleMainLooper() }
    }

    /** Lets background threads finish, then runs what they posted to the main looper. */
    fun settle(millis: Long = 300) {
        repeat(3) {
            Thread.sleep(millis / 3)
            ShadowLooper.idleMainLooper()
        }
    }
}
