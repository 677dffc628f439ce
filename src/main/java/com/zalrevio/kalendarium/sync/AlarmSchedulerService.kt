package com.zalrevio.kalendarium.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.zalrevio.kalendarium.database.DBHelper
import com.zalrevio.kalendarium.util.AlarmNotificationService
import com.zalrevio.kalendarium.util.canScheduleExactAlarms
import com.zalrevio.kalendarium.widget.CalendarWidget
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import java.util.concurrent.Executors

/**
 * Arms AlarmManager for the alarms of the coming days' events and cancels the ones no longer
 * wanted. Not an Android service: it runs in the caller's process, so any context may call it.
 */
object AlarmSchedulerService {
    private const val PREFS_NAME = "alarm_scheduler"
    private const val PREF_ARMED_CODES = "armed_request_codes"
    private const val RC_WIDGET_UPDATE = 778
    private const val DAYS_AHEAD = 7L

    private val executor = Executors.newSingleThreadExecutor()

    /** From the main thread the database is read on a background thread. */
    fun startService(context: Context) {
        val appContext = context.applicationContext
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executor.execute { scheduleAlarms(appContext) }
        } else {
            scheduleAlarms(appContext)
        }
    }

    /** Blocking; must not run on the main thread. The request code of an alarm is its event id. */
    fun scheduleAlarms(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val today = LocalDate.now()
        val now = System.currentTimeMillis()
        val events = DBHelper.getInstance(context)?.db?.eventDAO()
            ?.getAllForPeriodSync(today, today.plusDays(DAYS_AHEAD)) ?: emptyList()
        val armed = HashSet<String>()
        for (event in events) {
            val code = event.event_id?.toInt() ?: continue
            val date = event.start_date ?: continue
            val time = event.alarm_time ?: continue
            if (!event.isAlarmSet) continue
            val triggerAt = date.atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            if (triggerAt <= now) continue

            val intent = Intent(context, AlarmNotificationService::class.java)
                .putExtra("extraEventTitle", event.title)
                .putExtra("extraIsHolidayEvent", event.isHolidayEvent)
                .putExtra("extraIsImportedEvent", event.isGoogleEvent || event.isBirthdayEvent)
            val pendingIntent = getServicePendingIntent(context, code, intent)
            if (canScheduleExactAlarms(context)) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            }
            armed.add(code.toString())
        }

        // Extras are not part of intent equality, so a bare intent finds the armed one.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        for (code in prefs.getStringSet(PREF_ARMED_CODES, emptySet()).orEmpty() - armed) {
            val pendingIntent = getServicePendingIntent(context, code.toInt(),
                Intent(context, AlarmNotificationService::class.java))
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }
        prefs.edit().putStringSet(PREF_ARMED_CODES, armed).apply()
    }

    private fun getServicePendingIntent(context: Context, code: Int, intent: Intent): PendingIntent =
        PendingIntent.getForegroundService(context, code, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** (Re)arms the one alarm that updates the widgets at the next local midnight. */
    fun startWidgetUpdateAlarm(context: Context) {
        val appWidgetIds = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, CalendarWidget::class.java))
        val intent = Intent(context, CalendarWidget::class.java)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
        val pendingIntent = PendingIntent.getBroadcast(context, RC_WIDGET_UPDATE, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC, midnight, pendingIntent)
    }
}
