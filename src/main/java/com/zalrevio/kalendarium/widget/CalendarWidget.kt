/*
 * Draws the home-screen widget. Each instance gets a header showing today's date in the customized
 * colors, a tap target that opens LaunchActivity, and a list whose rows come from
 * CalendarWidgetService. onEnabled and onUpdate both run updateWidget, and onUpdate also calls
 * AlarmSchedulerService.startWidgetUpdateAlarm. Code elsewhere calls notifyWidgetDataChanged when
 * events change: it reloads the list rows and then rebroadcasts an update so the header is redrawn
 * too.
 */
package com.zalrevio.kalendarium.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.activity.LaunchActivity
import com.zalrevio.kalendarium.sync.AlarmSchedulerService
import com.zalrevio.kalendarium.util.Constants
import com.zalrevio.kalendarium.util.CustomizationHelper
import com.zalrevio.kalendarium.util.FormatUtils
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

/**
 * Implementation of App Widget functionality.
 */
class CalendarWidget : AppWidgetProvider() {

    companion object {
        /**
         * Covers every placed instance by looking up all ids for this provider. With none placed,
         * the array is empty, so nothing is redrawn, but onUpdate still starts the alarm.
         */
        fun notifyWidgetDataChanged(context: Context) {
            val widgetManager = AppWidgetManager.getInstance(context)

            val componentName = ComponentName(context, CalendarWidget::class.java)
            val appWidgetIds = widgetManager.getAppWidgetIds(componentName)

            widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listEvents)

            // Simulate widget update to refresh widget messages
            val intent = Intent(context, CalendarWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            // The system delivers this broadcast to onUpdate, which redraws the date header and
            // colors and calls startWidgetUpdateAlarm again. Notifying the list alone only
            // refreshes its rows.
            context.sendBroadcast(intent)
        }
    }

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        Log.d("CalendarWidget", "onEnabled")
        // The platform may pass a null context. Without one no ids can be looked up, so nothing is
        // drawn.
        if (context != null) {
            val widgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, CalendarWidget::class.java)
            val appWidgetIds = widgetManager.getAppWidgetIds(componentName)
            updateWidget(context, widgetManager, appWidgetIds)
        }
    }

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        Log.d("CalendarWidget", "onUpdate")

        updateWidget(context, appWidgetManager, appWidgetIds)

        if (context != null) {
            AlarmSchedulerService.startWidgetUpdateAlarm(context)
        }
    }

    /**
     * Builds a fresh RemoteViews for each id and pushes it, then asks every list to reload through
     * the factory's onDataSetChanged. A null id array skips both steps.
     */
    private fun updateWidget(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        appWidgetIds?.forEach { appWidgetId ->
            val intent = Intent(context, LaunchActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

            val pendingIntent = PendingIntent.getActivity(context,777, intent, PendingIntent.FLAG_IMMUTABLE)
            val views = RemoteViews("com.zalrevio.kalendarium", R.layout.widget_layout)

            views.setOnClickPendingIntent(R.id.widgetRoot, pendingIntent)

            // set adapter for events list
            val serviceIntent = Intent(context, CalendarWidgetService::class.java)
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Writes the whole intent, including the widget id extra, into its data URI. Intent
            // equality ignores extras, so without this, intents for different ids would compare
            // equal and could share one adapter.
            serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))
            views.setRemoteAdapter(R.id.listEvents, serviceIntent)

            // set current date text
            val today = LocalDate.now()
            // The pattern comes from FormatUtils and the locale from Constants.
            val formatter = DateTimeFormatter.ofPattern(FormatUtils.getWidgetDateFormatPattern(), Constants.currentCountry())
            views.setTextViewText(R.id.tvTodayText, today.format(formatter))

            // set color for header
            val fontColor = CustomizationHelper.getFontColor(context!!)
            views.setTextColor(R.id.tvTodayText, fontColor)

            val backgroundColor = CustomizationHelper.getBackgroundColor(context)
            // RemoteViews can call view methods only by name, so the background is set by invoking
            // setBackgroundColor through setInt.
            views.setInt(R.id.tvTodayText, "setBackgroundColor", backgroundColor)

            appWidgetManager?.updateAppWidget(appWidgetId, views)
        }

        if (appWidgetIds != null) {
            appWidgetManager?.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listEvents)
        }
    }
}
