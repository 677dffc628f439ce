/*
 * Raises an alarm for a calendar event when started with the event's extras. It opens
 * AlarmActivity with a "today" title, and on API 26 and up it briefly runs in the foreground with
 * a silent notification. It then posts a tappable notification that opens LaunchActivity, restarts
 * AlarmSchedulerService, and stops itself. All the work runs inside onStartCommand, and
 * START_NOT_STICKY means the system does not recreate the service after it is killed.
 */
package com.zalrevio.kalendarium.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.activity.AlarmActivity
import com.zalrevio.kalendarium.activity.LaunchActivity
import com.zalrevio.kalendarium.sync.AlarmSchedulerService

class AlarmNotificationService : Service() {

    override fun onBind(intent: Intent?): IBinder {
        TODO("not implemented")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        onHandleIntent(intent)
        return START_NOT_STICKY
    }

    private fun onHandleIntent(intent: Intent?) {
        intent?.run {
            // All three extras must be present, even though the two booleans have defaults. If any
            // one is missing, no activity or notification appears, but the scheduler is still
            // restarted and the service still stops.
            if (
                hasExtra("extraEventTitle")
                && hasExtra("extraIsHolidayEvent")
                && hasExtra("extraIsImportedEvent")
            ) {
                // A null title falls back to the app name. For example, "Dentist" becomes the
                // today string, a space, and "Dentist".
                val eventTitle =
                    getStringExtra("extraEventTitle") ?: getString(R.string.app_name)
                val title = getString(R.string.today) + " " + eventTitle

                // A failure to open the activity is caught inside startAlarmActivity, so the
                // notification below is still posted.
                startAlarmActivity(title)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The foreground notification uses the fixed id 776. It is removed again by
                    // stopForeground(true) once the user notification has been posted.
                    startForeground(
                        776,
                        getForegroundNotification(title)
                    )
                }
                val isHoliday = getBooleanExtra("extraIsHolidayEvent", false)
                val isImported = getBooleanExtra("extraIsImportedEvent", false)
                // Sound is applied only when the event is neither a holiday nor imported, so
                // holiday or imported alarms are posted silently.
                createNotification(title, isHoliday, isImported)
                AlarmSchedulerService.startService(this@AlarmNotificationService)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(true)
                }
            } else Log.e(TAG, "No required extras")
        } ?: Log.e(TAG, "Intent is missing")

        AlarmSchedulerService.startService(this)

        // Reached on every path, including when the intent or its extras are missing.
        stopSelf()
    }

    private fun startAlarmActivity(title: String) {
        try {
            Log.i(TAG, "startAlarmActivity: ##############")
            val alarmActivityIntent = Intent(this, AlarmActivity::class.java).apply {
                putExtra("extraEventTitle", title)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(alarmActivityIntent)
        } catch (e: Exception) {
            // The exception is logged and swallowed, so the caller carries on.
            e.printStackTrace()
            Log.i("AlarmActivity", "startAlarmActivity: $e")
        }
    }

    /**
     * Builds the minimal notification needed for startForeground. The channel is registered first
     * with its sound turned off, because a channel must exist before a notification can be posted
     * to it on API 26 and up.
     */
    private fun getForegroundNotification(title: String): Notification {
        val notificationManager = NotificationManagerCompat.from(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "NOTIFICATION_CONSTANTS_CHANNEL_ID",
                "Calendar notifications",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.setSound(null, null)
            notificationManager.createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(
            this,
            "NOTIFICATION_CONSTANTS_CHANNEL_ID"
        )
            .setContentTitle(getString(R.string.app_name))
            .setContentText(title).setSmallIcon(R.drawable.call_ntfy)
            .build()
    }

    private fun createNotification(eventTitle: String, isHoliday: Boolean, isImported: Boolean) {
        val notificationIntent = Intent(this, LaunchActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with the same intent gives every notification the same immutable
        // PendingIntent, which brings LaunchActivity to the top without stacking a new copy.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val notificationManager = NotificationManagerCompat.from(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "NOTIFICATION_CONSTANTS_CHANNEL_ID",
                "Calendar notifications",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.setSound(null, null)
            // Creating a channel whose id already exists does not change that channel's importance
            // or sound settings.
            notificationManager.createNotificationChannel(channel)
        }
        // Set the sound
        val alarmSound: Uri? = RingtoneManager
            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val builder = NotificationCompat.Builder(
            this,
            "NOTIFICATION_CONSTANTS_CHANNEL_ID"
        )
            .setLargeIcon(getIconBitmap())
            .setContentTitle(getString(R.string.app_name))
            .setContentText(eventTitle)
            .setSmallIcon(R.drawable.call_ntfy)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOnlyAlertOnce(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(eventTitle))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        // For example, a default sound with both flags false makes the notification audible, while
        // a holiday event stays silent. A device with no default notification sound is also
        // silent.
        if (alarmSound != null && !isHoliday && !isImported) {
            builder.setSound(alarmSound)
        }
        val notification = builder.build()
        notification?.run {
            // A fresh id for each alarm means successive notifications stack instead of replacing
            // one another.
            val notificationId = NotificationID.getID()
            notificationManager.notify(notificationId, notification)
        }
    }

    /**
     * Decodes the app icon again on every call for use as the large icon.
     */
    private fun getIconBitmap(): Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.app_icon)

    companion object {
        const val TAG = "AlarmNotifService"
    }
}
