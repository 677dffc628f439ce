/*
 * Robolectric tests that drive the holiday sync end to end. Each test points the worker's primary
 * and secondary endpoints at local HolidayServer instances through system properties. It then
 * either builds MainActivity so that the activity enqueues the work, or runs the worker directly.
 * Results are read back from the event table through TestSupport.db and from CustomizationHelper
 * preferences. setUp resets the singletons, installs the test WorkManager and turns the first-run
 * flag off before any activity is built.
 */
package com.zalrevio.kalendarium

import android.view.ViewGroup
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.ads.AdView
import com.zalrevio.kalendarium.activity.MainActivity
import com.zalrevio.kalendarium.database.EventEntity
import com.zalrevio.kalendarium.sync.UpdateHolidaysWorker
import com.zalrevio.kalendarium.util.CustomizationHelper
import holidayserver.HolidayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import java.util.UUID
import java.util.concurrent.Executors

/** Holiday sync: MainActivity enqueues UpdateHolidaysWorker, which fetches holidays and ad settings from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val server = HolidayServer()
    /**
     * Passed as an endpoint where a request must fail. As primary beside a working secondary the
     * worker still succeeds, and in both roles the worker returns failure.
     */
    private val failing = HolidayServer(failing = true)
    private val app get() = TestSupport.app
    /**
     * Expected holiday rows are written as "$year-MM-dd title", using the year read when the test
     * instance is made.
     */
    private val year = LocalDate.now().year

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        TestSupport.startTestWorkManager()
        CustomizationHelper.setFirstRun(app, false)
    }

    @After
    fun tearDown() {
        System.clearProperty("kalendarium.api.primary")
        System.clearProperty("kalendarium.api.secondary")
        server.stop()
        failing.stop()
    }

    private fun servers(primary: HolidayServer, secondary: HolidayServer) {
        // distinct() starts a server only once when it fills both roles. servers(server, server)
        // calls start() a single time and writes the same URL into both properties, while
        // servers(failing, server) starts two servers.
        val urls = listOf(primary, secondary).distinct().associateWith { it.start() }
        System.setProperty("kalendarium.api.primary", urls.getValue(primary))
        System.setProperty("kalendarium.api.secondary", urls.getValue(secondary))
    }

    private fun syncWork(): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosByTag(UpdateHolidaysWorker::class.java.name).get()

    /** Lets WorkManager run the enqueued sync as if the network were up, and waits for its end. */
    private fun runEnqueuedSync(): WorkInfo {
        // Picks the plain sync, because a delayed retry has initialDelayMillis above zero and is
        // left out. single() throws if no immediate enqueued sync exists, or if more than one
        // does.
        val id: UUID = syncWork().single { it.state == WorkInfo.State.ENQUEUED && it.initialDelayMillis == 0L }.id
        // The test driver marks the network constraint as met. Without this the work stays
        // ENQUEUED and the loop below runs out.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        // Polls up to 100 times with a settle of about 100 ms each, so a sync gets roughly ten
        // seconds before the AssertionError.
        repeat(100) {
            val info = syncWork().single { it.id == id }
            // A last settle runs whatever the finished work posted to the main looper before the
            // caller asserts.
            if (info.state.isFinished) return info.also { TestSupport.settle() }
            TestSupport.settle(100)
        }
        throw AssertionError("the holiday sync did not finish")
    }

    /** The real worker, run off the main thread as WorkManager runs it. */
    private fun runWorker(): ListenableWorker.Result {
        val worker = TestWorkerBuilder.from(app, UpdateHolidaysWorker::class.java, Executors.newSingleThreadExecutor()).build()
        // doWork() is called directly on another thread, so WorkManager's constraints and retry
        // policy do not apply. The Result comes back exactly as the worker returns it.
        return Executors.newSingleThreadExecutor().submit<ListenableWorker.Result> { worker.doWork() }.get()
    }

    /**
     * The calling test fails if any row of holiday type does not report isHolidayEvent. Rows keep
     * the DAO's order, which the tests compare as whole lists.
     */
    private fun holidays(): List<String> = TestSupport.db { dao ->
        dao.getByTypeSync(EventEntity.TYPE_HOLIDAY).onEach { assertTrue(it.isHolidayEvent) }.map { "${it.start_date} ${it.title}" }
    }

    private fun holiday(title: String, date: LocalDate) =
        EventEntity(title = title, start_date = date, end_date = date, event_type = EventEntity.TYPE_HOLIDAY)

    @Test
    fun mainStartEnqueuesHolidaySync() {
        servers(server, server)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val work = syncWork().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        assertEquals(WorkInfo.State.SUCCEEDED, runEnqueuedSync().state)
        assertEquals(5, holidays().size)
    }

    @Test
    fun workerReplacesHolidaysWithCountryList() {
        CustomizationHelper.setCountry(app, 1) // United Kingdom
        TestSupport.db { dao ->
            dao.insert(holiday("Stale holiday", LocalDate.of(year, 3, 3)))
            dao.insert(EventEntity.getUserManualEventFrom("Dentist", LocalDate.of(year, 3, 3), null,
                LocalTime.NOON, null, 0, null, null))
        }
        servers(server, server)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(listOf("$year-01-01 New Year's Day", "$year-12-25 Christmas Day", "$year-12-26 Boxing Day"), holidays())
        assertEquals(listOf("Dentist"), TestSupport.db { dao -> dao.allUserEvents.map { it.title } })
        assertTrue(CustomizationHelper.getFetchAdminEventsStatus(app))
    }

    @Test
    fun failingPrimaryFallsBackToSecondary() {
        CustomizationHelper.setCountry(app, 7) // Ukraine
        servers(failing, server)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(4, holidays().size)
        assertTrue(holidays().contains("$year-08-24 День Незалежності України"))
        assertTrue(CustomizationHelper.hasAdPrefsLoaded(app)) // the ad settings come from the secondary too
    }

    @Test
    fun bothFailingFailsAndNextStartEnqueuesRetry() {
        TestSupport.db { dao -> dao.insert(holiday("Kept holiday", LocalDate.of(year, 5, 5))) }
        servers(failing, failing)
        // With both endpoints failing, the stored holidays stay untouched and neither the
        // admin-events flag nor the ad-settings flag is set.
        assertEquals(ListenableWorker.Result.failure(), runWorker())
        assertEquals(listOf("$year-05-05 Kept holiday"), holidays())
        assertFalse(CustomizationHelper.getFetchAdminEventsStatus(app))
        assertFalse(CustomizationHelper.hasAdPrefsLoaded(app))

        // Two starts: the delayed retry is enqueued once (KEEP) next to the plain sync.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val retries = syncWork().filter { it.state == WorkInfo.State.ENQUEUED && it.initialDelayMillis > 0 }
        assertEquals(1, retries.size)
        assertEquals(NetworkType.CONNECTED, retries.single().constraints.requiredNetworkType)
    }

    @Test
    fun countryChangeFetchesNewCountryHolidays() {
        servers(server, server)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        runEnqueuedSync()
        assertTrue(holidays().contains("$year-07-04 Independence Day"))

        CustomizationHelper.setCountry(app, 2) // Germany
        // Lets the country change enqueue its new sync. The earlier sync has already SUCCEEDED, so
        // runEnqueuedSync finds only the new one.
        TestSupport.settle()
        assertEquals(WorkInfo.State.SUCCEEDED, runEnqueuedSync().state)
        assertEquals(listOf("$year-01-01 Neujahr", "$year-05-01 Tag der Arbeit", "$year-10-03 Tag der Deutschen Einheit",
            "$year-12-25 Erster Weihnachtstag", "$year-12-26 Zweiter Weihnachtstag"), holidays())
    }

    @Test
    fun adSettingsFromServerAreStoredAndBannerShows() {
        servers(server, server)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(CustomizationHelper.hasAdPrefsLoaded(app))
        runEnqueuedSync()
        assertEquals("ca-app-pub-3940256099942544/6300978111", CustomizationHelper.getBannerId(app))
        assertEquals("ca-app-pub-3940256099942544/1033173712", CustomizationHelper.getInterstitialId(app))
        assertTrue(CustomizationHelper.isBannerEnabled(app) && CustomizationHelper.isInterstitialEnabled(app))
        // Once the ad settings are loaded, the banner sits as the first child of
        // adBannerContainer; the cast fails if no AdView is there.
        val banner = main.findViewById<ViewGroup>(R.id.adBannerContainer).getChildAt(0) as AdView
        assertEquals("Ad", (banner.getChildAt(0) as TextView).text)
    }
}
