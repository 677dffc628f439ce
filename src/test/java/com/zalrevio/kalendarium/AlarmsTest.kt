/*
 * Robolectric tests of the alarm path. Saved events are armed in AlarmManager by
 * AlarmSchedulerService; AlarmNotificationService posts a reminder and opens an alarm screen. The
 * alarm screens play and stop a looping tone, AudioAlarmService shows a foreground notification,
 * and both workers run the scheduler. Shadows record scheduled alarms, created MediaPlayers and
 * started activities and services. setUp resets singletons, grants exact alarms, fixes the sound's
 * length and locks the keyguard. tearDown closes every screen kept in started, so no screen from
 * one test still reacts to the shared alarm event bus in the next.
 */
package com.zalrevio.kalendarium

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.zalrevio.kalendarium.activity.AlarmActivity
import com.zalrevio.kalendarium.activity.AlarmDialogActivity
import com.zalrevio.kalendarium.dialog.AlarmScreenDialog
import com.zalrevio.kalendarium.activity.MainActivity
import com.zalrevio.kalendarium.database.EventEntity
import com.zalrevio.kalendarium.sync.AlarmSchedulerService
import com.zalrevio.kalendarium.util.AlarmNotificationService
import com.zalrevio.kalendarium.util.AudioAlarmService
import com.zalrevio.kalendarium.util.NotificationID
import org.junit.After
import androidx.work.Configuration
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalrevio.kalendarium.sync.CheckAlarmWorker
import com.zalrevio.kalendarium.sync.ScheduleAlarmsWorker
import com.zalrevio.kalendarium.util.AudioAlarmEvent
import com.zalrevio.kalendarium.util.BroadCastEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.threeten.bp.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId

@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    /**
     * A getter, read on every access rather than once per test instance.
     */
    private val app get() = TestSupport.app
    /**
     * Shadow of AlarmManager; scheduledAlarms lists what is armed, and a cancelled alarm leaves
     * it.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * An alarm on this date lies in the future whatever hour the test runs.
     */
    private val tomorrow = LocalDate.now().plusDays(1)

    /**
     * Every MediaPlayer created in a test, in creation order, filled by the create listener.
     */
    private val players = ArrayList<MediaPlayer>()
    /**
     * Controllers of screens to pause, stop and destroy after the test.
     */
    private val started = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        // Exact alarms are granted by default;
        // schedulerArmsOnlyComingAlarmsEachOccurrenceWithItsKind revokes them.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Ten minutes long, so a looping sound never wraps within the 60 s timeout.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // An alarm rings on a locked phone (and Robolectric's unlocked keyguard rejects a null callback).
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    /** Destroyed screens leave the process-wide event bus, so they cannot react in later tests. */
    @After
    fun tearDown() = started.forEach { it.pause().stop().destroy() }

    /** As the create dialog's submit does in MainActivity: insertAll, then the scheduler. */
    private fun save(title: String, date: LocalDate, alarm: LocalTime?, type: Int = EventEntity.TYPE_USER, repeat: Int = 0) {
        // Starts and ends on date, begins at 9:00. A null alarm means no alarm is set.
        val event = EventEntity.getUserManualEventFrom(title, date, date, LocalTime.of(9, 0), alarm, repeat, null, null)
        event.event_type = type
        // Rows go in through the same recurrence expansion the app uses; settle then lets the
        // scheduler finish.
        TestSupport.db { it.insertAll(EventEntity.getRecurringEventsFrom(event)) }
        AlarmSchedulerService.startService(app)
        TestSupport.settle()
    }

    /**
     * Epoch millis of that local date and time in the device zone, the form the RTC alarm's
     * trigger time is recorded in.
     */
    private fun millis(date: LocalDate, time: LocalTime) =
        date.atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * The intent inside the i-th scheduled PendingIntent, which is what the alarm would deliver.
     */
    private fun armedIntent(i: Int = 0): Intent = shadowOf(alarms.scheduledAlarms[i].operation).savedIntent

    @Test
    fun savingAnEventWithAlarmArmsItsDateAndTime() {
        save("No alarm", tomorrow, null)
        // An event without an alarm arms nothing.
        assertEquals(0, alarms.scheduledAlarms.size)
        save("Dentist", tomorrow, LocalTime.of(8, 30))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(millis(tomorrow, LocalTime.of(8, 30)), alarm.triggerAtMs)
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The alarm starts a foreground service rather than a plain broadcast.
        assertTrue(shadowOf(alarm.operation).isForegroundService)
        val intent = armedIntent()
        assertEquals(AlarmNotificationService::class.java.name, intent.component?.className)
        assertEquals("Dentist", intent.getStringExtra("extraEventTitle"))
    }

    @Test
    fun firedAlarmPostsTodayNotificationAndOpensAlarmActivity() {
        save("Dentist", tomorrow, LocalTime.of(8, 30))
        // The armed intent is given to the service as if the alarm had fired.
        val service = Robolectric.buildService(AlarmNotificationService::class.java, armedIntent()).create().startCommand(0, 1).get()
        TestSupport.settle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The reminder text is the title with "Today" in front.
        assertEquals("Today Dentist", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(AlarmActivity::class.java.name, opened.component?.className)
        assertEquals("Today Dentist", opened.getStringExtra("extraEventTitle"))
        // The service stops itself once it has posted the reminder and opened the screen.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    private fun startAlarmActivity(): AlarmActivity {
        val intent = Intent(app, AlarmActivity::class.java).putExtra("extraEventTitle", "Today Dentist")
        // Kept in started so tearDown destroys it.
        return Robolectric.buildActivity(AlarmActivity::class.java, intent).setup().also { started.add(it) }.get()
    }

    private fun slide(swipe: View) {
        val end = swipe.width.toFloat()
        // Down at x 5 lands inside a thumb resting at 0, giving a drag offset of 5. The move to
        // the full width W is clamped so the thumb ends exactly at W. That passes a 90% release
        // threshold such as SwipeButton's (W >= 0.9 W).
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to end, MotionEvent.ACTION_UP to end)) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5f, 0))
        }
        TestSupport.settle()
    }

    private fun state(player: MediaPlayer) = shadowOf(player).state

    @Test
    fun alarmActivityShowsEventAndPlaysSound() {
        // The stop a previous alarm screen sent on its way out is not replayed to this one.
        BroadCastEvent.sendAudioAlarmEvent(AudioAlarmEvent.StopAlarm)
        val activity = startAlarmActivity()
        TestSupport.settle()
        assertFalse(activity.isFinishing)
        assertEquals("Today Dentist", activity.findViewById<TextView>(R.id.tvEventName).text.toString())
        val date = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.US))
        assertEquals(date, activity.findViewById<TextView>(R.id.tvDate).text.toString())
        // Either "HH:mm" or "hh:mm a" matches, because the stored time format may be either.
        assertTrue(activity.findViewById<TextView>(R.id.tvTime).text.matches(Regex("\\d\\d:\\d\\d( [AP]M)?")))
        assertEquals(ShadowMediaPlayer.State.STARTED, state(players.single()))
        // The tone loops until stopped.
        assertTrue(players.single().isLooping)
        // A rotation releases the old tone; the recreated screen plays the only one.
        started.single().recreate()
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.STARTED), players.map { state(it) })
    }

    @Test
    fun alarmActivityStopsOnSwipeBackAndTimeout() {
        // Saved but not yet armed: stopping the alarm reschedules.
        val event = EventEntity.getUserManualEventFrom("Next", tomorrow, tomorrow, LocalTime.NOON, LocalTime.NOON, 0, null, null)
        TestSupport.db { it.insert(event) }
        val swiped = startAlarmActivity()
        slide(swiped.findViewById(R.id.btnDismissSwipe))
        assertTrue(swiped.isFinishing)
        // A swipe releases the tone.
        assertEquals(ShadowMediaPlayer.State.END, state(players[0]))
        // The swipe also opens the main screen.
        assertEquals(MainActivity::class.java.name, shadowOf(swiped).nextStartedActivity.component?.className)
        // Stopping re-arms the stored event at tomorrow's noon.
        assertEquals(millis(tomorrow, LocalTime.NOON), alarms.scheduledAlarms.single().triggerAtMs)

        val backed = startAlarmActivity()
        // Back also stops and releases the tone.
        backed.onBackPressed()
        TestSupport.settle()
        assertTrue(backed.isFinishing)
        assertEquals(ShadowMediaPlayer.State.END, state(players[1]))

        val timedOut = startAlarmActivity()
        // Moving the main looper's clock 60 s forward runs the screen's timeout.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        TestSupport.settle()
        assertTrue(timedOut.isFinishing)
        assertEquals(ShadowMediaPlayer.State.END, state(players[2]))
    }

    @Test
    fun deletedEventsAlarmIsCancelled() {
        save("Dentist", tomorrow, LocalTime.of(8, 30))
        // getAllForTodaySync(tomorrow) returns the saved row; single() confirms exactly one was
        // stored.
        val saved = TestSupport.db { it.getAllForTodaySync(tomorrow) }.single()
        TestSupport.db { it.deleteSingleEvent(saved) }
        // A scheduler run after the deletion leaves nothing armed.
        AlarmSchedulerService.startService(app)
        TestSupport.settle()
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun alarmDialogActivityShowsTitleAndStopsOnSwipeAndTimeout() {
        val event = EventEntity.getUserManualEventFrom("Next", tomorrow, tomorrow, LocalTime.NOON, LocalTime.NOON, 0, null, null)
        TestSupport.db { it.insert(event) }
        val intent = Intent(app, AlarmDialogActivity::class.java).putExtra("extraEventTitle", "Today Dentist")
        // Two alarm dialog screens are open at once, both kept for teardown.
        List(2) { Robolectric.buildActivity(AlarmDialogActivity::class.java, intent).setup().also { started.add(it) } }
        // A rotated screen lets its first tone go and keeps a single alarm dialog, which still
        // finishes it.
        started[0].recreate()
        assertEquals(ShadowMediaPlayer.State.END, state(players[0]))
        val screens = started.map { it.get() as AlarmDialogActivity }
        // After recreation, only one AlarmScreenDialog fragment exists on that screen.
        assertEquals(1, screens[0].supportFragmentManager.fragments.count { it is AlarmScreenDialog })
        val dialog = screens[0].supportFragmentManager.findFragmentByTag(AlarmScreenDialog::class.java.name) as AlarmScreenDialog
        assertEquals("Today Dentist", dialog.requireView().findViewById<TextView>(R.id.tvEventName).text.toString())
        // The newest player, the recreated screen's tone, is playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, state(players.last()))

        slide(dialog.requireView().findViewById(R.id.btnDismissSwipe))
        // One stop reaches every alarm screen at once.
        assertTrue(screens.all { it.isFinishing })
        // Every tone is released, from both screens and the rotation.
        assertTrue(players.all { state(it) == ShadowMediaPlayer.State.END })
        // Stopping re-arms the stored noon alarm once.
        assertEquals(millis(tomorrow, LocalTime.NOON), alarms.scheduledAlarms.single().triggerAtMs)

        val timedOut = Robolectric.buildActivity(AlarmDialogActivity::class.java, intent).setup().also { started.add(it) }.get()
        // The dialog screen also ends after 60 s on its own.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        TestSupport.settle()
        assertTrue(timedOut.isFinishing)
        assertEquals(ShadowMediaPlayer.State.END, state(players.last()))
    }

    @Test
    fun audioAlarmServicePlaysWithNotificationAndItsButtonStopsIt() {
        // Started with the intent getAlarmIntent builds for the title.
        val controller = Robolectric.buildService(AudioAlarmService::class.java, AudioAlarmService.getAlarmIntent(app, "Dentist"))
        val service = controller.create().startCommand(0, 1).get()
        assertEquals(ShadowMediaPlayer.State.STARTED, state(players.single()))
        // The foreground notification uses the fixed NotificationID.ID (1), not a reminder id.
        assertEquals(NotificationID.ID, shadowOf(service).lastForegroundNotificationId)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("NOTIFICATION_CONSTANTS_CHANNEL_ID")
        // The channel has no sound, so the player is the only thing heard.
        assertNull(channel.sound)
        // The expanded RemoteViews are inflated into a throwaway parent so their views can be
        // read.
        val expanded = shadowOf(service).lastForegroundNotification.bigContentView.apply(app, FrameLayout(app))
        assertEquals("Dentist", expanded.findViewById<TextView>(R.id.notification_text).text.toString())
        expanded.findViewById<View>(R.id.notification_button).performClick()
        // The button's click starts the service; nextStartedService returns that stop intent.
        val stop = shadowOf(app).nextStartedService
        // The stop intent is delivered as the service's second start command.
        controller.withIntent(stop).startCommand(0, 2)
        TestSupport.settle()
        assertEquals(ShadowMediaPlayer.State.END, state(players.single()))
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Destroyed here, since the service controller is not in started.
        controller.destroy()
    }

    @Test
    fun schedulerArmsOnlyComingAlarmsEachOccurrenceWithItsKind() {
        // Exact alarms denied for this test.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // Midnight today has already passed, so no alarm is armed.
        save("Passed", LocalDate.now(), LocalTime.MIDNIGHT)
        save("Holiday", tomorrow, LocalTime.of(7, 0), EventEntity.TYPE_HOLIDAY)
        save("Google", tomorrow, LocalTime.of(7, 30), EventEntity.TYPE_GOOGLE)
        save("Pills", tomorrow, LocalTime.of(8, 0), repeat = EventEntity.REPEAT_DAY)
        // Alarms grouped by the title each one carries.
        val byTitle = alarms.scheduledAlarms.groupBy { shadowOf(it.operation).savedIntent.getStringExtra("extraEventTitle") }
        assertNull(byTitle["Passed"])
        val holiday = shadowOf(byTitle["Holiday"]!!.single().operation).savedIntent
        assertTrue(holiday.getBooleanExtra("extraIsHolidayEvent", false))
        // The default is true, so reading false proves the extra was set to false.
        assertFalse(holiday.getBooleanExtra("extraIsImportedEvent", true))
        assertTrue(shadowOf(byTitle["Google"]!!.single().operation).savedIntent.getBooleanExtra("extraIsImportedEvent", false))
        val pills = byTitle["Pills"]!!.map { it.triggerAtMs }.sorted().take(2)
        // A daily repeat arms 8:00 tomorrow and 8:00 the day after, the two earliest trigger
        // times.
        assertEquals(listOf(millis(tomorrow, LocalTime.of(8, 0)), millis(tomorrow.plusDays(1), LocalTime.of(8, 0))), pills)
        // Without the exact-alarm permission the alarms are still armed, inexactly.
        assertTrue(alarms.scheduledAlarms.none { it.windowLengthMs == ShadowAlarmManager.WINDOW_EXACT })
    }

    @Test
    fun workersRunTheScheduler() {
        // WorkManager runs work on its own single thread.
        val config = Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, config)
        val event = EventEntity.getUserManualEventFrom("Dentist", tomorrow, tomorrow, LocalTime.NOON, LocalTime.NOON, 0, null, null)
        TestSupport.db { it.insert(event) }
        // The unique one-time worker runs the scheduler, arming the stored noon alarm.
        ScheduleAlarmsWorker.enqueueAlarmScheduleRequest(app)
        TestSupport.settle()
        assertEquals(1, alarms.scheduledAlarms.size)

        // With the user events deleted, the next scheduler run must cancel that alarm.
        TestSupport.db { it.deleteByType(EventEntity.TYPE_USER) }
        // CheckAlarmWorker is run directly, and get() waits for its result.
        TestWorkerBuilder.from(app, CheckAlarmWorker::class.java, Executors.newSingleThreadExecutor()).build().startWork().get()
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun alarmWithoutItsExtrasPostsNothingButStillReschedules() {
        val event = EventEntity.getUserManualEventFrom("Next", tomorrow, tomorrow, LocalTime.NOON, LocalTime.NOON, 0, null, null)
        TestSupport.db { it.insert(event) }
        // Only the title is set, none of the other extras an armed intent carries.
        val bare = Intent(app, AlarmNotificationService::class.java).putExtra("extraEventTitle", "Dentist")
        val service = Robolectric.buildService(AlarmNotificationService::class.java, bare).create().startCommand(0, 1).get()
        TestSupport.settle()
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        // No reminder is posted and no screen opens.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The scheduler still runs, arming the next stored event.
        assertEquals(millis(tomorrow, LocalTime.NOON), alarms.scheduledAlarms.single().triggerAtMs)
    }
}
