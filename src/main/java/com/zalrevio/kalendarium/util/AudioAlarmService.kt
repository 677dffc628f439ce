/*
 * Runs an alarm as a foreground service that plays a looping sound, shows a high-priority
 * notification with a stop button and opens AlarmActivity for an event title. The companion
 * functions build start and stop intents, and onStartCommand routes each intent by its action.
 * Every stop, whether from the button, stopAlarm or the one-minute timeout, is sent as a StopAlarm
 * event on BroadCastEvent. The collector launched in onCreate handles that event by cancelling the
 * timeout and calling stopAlarming. stopAlarming releases the wake lock and player, starts
 * AlarmSchedulerService and then ends the service.
 */
package com.zalrevio.kalendarium.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.activity.AlarmActivity
import com.zalrevio.kalendarium.sync.AlarmSchedulerService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

class AudioAlarmService : Service() {

    companion object {

        const val ACTION_START_ALARM = "actionStartAlarm"
        const val ACTION_STOP_ALARM = "actionStopAlarm"
        /**
         * Request code for the PendingIntent behind the notification's stop button.
         */
        const val RC_STOP_ALARM = 777
        const val TAG = "AudioAlarmService"

        /**
         * The "extraEventTitle" key must match the one onStartCommand reads, or the start is
         * treated as missing its title and the service stops.
         */
        fun getAlarmIntent(context: Context, title: String): Intent {
            val intent = Intent(context, AudioAlarmService::class.java)
            intent.putExtra("extraEventTitle", title)
            intent.action = ACTION_START_ALARM
            return intent
        }

        /**
         * On O and later the service is started in the foreground, so startAlarming must reach
         * startForeground promptly.
         */
        fun startAlarm(context: Context, title: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(getAlarmIntent(context, title))
            } else {
                context.startService(getAlarmIntent(context, title))
            }
        }

        /**
         * Stopping is also delivered through onStartCommand, which turns it into a StopAlarm event
         * instead of stopping directly.
         */
        fun stopAlarm(context: Context) {
            val intent = Intent(context, AudioAlarmService::class.java)
            intent.action = ACTION_STOP_ALARM
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    /**
     * Replaced on each alarm start and set back to null by resetPlayer.
     */
    private var mp: MediaPlayer? = null
    /**
     * Created once per service instance in onCreate and acquired again for each alarm with a
     * one-minute timeout.
     */
    private var wl: PowerManager.WakeLock? = null

    /**
     * Uses the Main dispatcher, so the event collector runs on the same main thread as mHandler's
     * callbacks; onDestroy cancels it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    val mHandler = Handler()

    // Stops the alarm automatically once the timeout has passed
    val mRunnable = Runnable {
        // The timeout sends the shared event rather than calling stopAlarming, so timed and manual
        // stops take the same path.
        BroadCastEvent.sendAudioAlarmEvent(AudioAlarmEvent.StopAlarm)
    }

    override fun onCreate() {
        super.onCreate()

        // FULL_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is
        // acquired; if the manager is missing, wl stays null and later calls skip it.
        val mgr = getSystemService(POWER_SERVICE) as PowerManager?
        wl = mgr?.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "nd2calendar:alarmServiceWakelock"
        )
        observeAudioAlarmEvents()
    }

    private fun observeAudioAlarmEvents() {
        serviceScope.launch {
            BroadCastEvent.audioAlarmEvents
                .filterIsInstance<AudioAlarmEvent.StopAlarm>()
                .collect {
                    // Drops the pending timeout so it cannot send a second StopAlarm after a
                    // manual stop.
                    mHandler.removeCallbacks(mRunnable)
                    stopAlarming()
                }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        throw NotImplementedError("An operation is not implemented: Return the communication channel to the service.")
    }

    /**
     * A start with a title plays the alarm and opens the activity; a start without a title, an
     * unknown action or a null intent stops the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when (intent.action) {
                ACTION_START_ALARM -> {
                    val title = intent.getStringExtra("extraEventTitle")
                    if (title != null) {
                        startAlarming(title)
                        startAlarmActivity(title)
                    } else {
                        stopSelf()
                    }
                }

                ACTION_STOP_ALARM -> {
                    BroadCastEvent.sendAudioAlarmEvent(AudioAlarmEvent.StopAlarm)
                }

                else -> {
                    stopSelf()
                }
            }
        } else {
            stopSelf()
        }

        // The system will not recreate this service with a null intent after killing it.
        return START_NOT_STICKY
    }

    private fun startAlarming(title: String) {
        try {
            // The 60000 ms timeout matches the playback timeout, so the lock frees itself even if
            // no stop event arrives.
            wl?.acquire(60000L)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val customNotification = getAudioAlarmNotification(title)
        if (customNotification != null) {
            startForeground(NotificationID.ID, customNotification)
        } else {
            stopSelf()
        }

        // A second alarm arriving while the first is ringing releases the old player first, so two
        // sounds never overlap.
        if (mp != null) resetPlayer()
        try {
            val alarmSound = CustomizationHelper.getAlarmSound(this)
            // MediaPlayer.create returns null on failure, and the safe calls below then do
            // nothing, leaving the alarm silent.
            mp = MediaPlayer.create(this, alarmSound)
            mp?.isLooping = true
            mp?.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // An earlier alarm's pending timeout is dropped, so the new alarm gets its full minute.
        mHandler.removeCallbacks(mRunnable)
        mHandler.postDelayed(mRunnable, 60000L)
    }

    private fun getAudioAlarmNotification(title: String): Notification? {
        val context = this
        val mNotificationManager: NotificationManagerCompat =
            NotificationManagerCompat.from(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(
                "NOTIFICATION_CONSTANTS_CHANNEL_ID", "Calendar notifications",
                NotificationManager.IMPORTANCE_HIGH
            )
            // The channel has no sound, so only the MediaPlayer is heard.
            mChannel.setSound(null, null)
            mNotificationManager.createNotificationChannel(mChannel)
        }


        val notificationLayout =
            RemoteViews("com.zalrevio.kalendarium", R.layout.notification)
        notificationLayout.setTextViewText(R.id.notification_text, title)

        val notificationLayoutExpanded =
            RemoteViews("com.zalrevio.kalendarium", R.layout.notification_expanded)
        notificationLayoutExpanded.setTextViewText(R.id.notification_text, title)

        val intentStop =
            Intent(context, AudioAlarmService::class.java)
        intentStop.action = ACTION_STOP_ALARM
        // Tapping the button sends ACTION_STOP_ALARM back to this service.
        val pi = PendingIntent.getService(
            context, RC_STOP_ALARM,
            intentStop, PendingIntent.FLAG_IMMUTABLE
        )

        // Only the expanded layout gets the stop button's click handler.
        notificationLayoutExpanded.setOnClickPendingIntent(R.id.notification_button, pi)


        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, "NOTIFICATION_CONSTANTS_CHANNEL_ID")
                .setSmallIcon(R.drawable.call_ntfy)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(notificationLayout)
                .setCustomBigContentView(notificationLayoutExpanded)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

        builder.setCategory(NotificationCompat.CATEGORY_ALARM)
        return builder.build()
    }

    private fun startAlarmActivity(title: String) {
        try {
            val intent = Intent(this, AlarmActivity::class.java)
            intent.putExtra("extraEventTitle", title)
            // A service context can only start an activity in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.i(TAG, "startAlarmActivity: $e")
        }
    }

    /**
     * The player is released and the scheduler started before the foreground state and the service
     * are ended.
     */
    private fun stopAlarming() {
        try {
            if (wl?.isHeld == true)
                wl?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        resetPlayer()

        AlarmSchedulerService.startService(this)

        // true also removes the alarm notification.
        stopForeground(true)
        stopSelf()
    }

    /**
     * When mp is already null each call does nothing, so repeated stops are harmless.
     */
    private fun resetPlayer() {
        try {
            mp?.stop()
            mp?.release()
            mp = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Repeats the cleanup for a destroy that did not go through a StopAlarm event, then cancels
     * the scope to end the collector.
     */
    override fun onDestroy() {
        try {
            if (wl?.isHeld == true)
                wl?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        resetPlayer()
        serviceScope.cancel()
        super.onDestroy()
    }
}
