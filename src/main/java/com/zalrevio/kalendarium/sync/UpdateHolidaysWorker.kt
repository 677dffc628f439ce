/*
 * Refreshes locally stored holiday events and ad settings from one of two web endpoints when
 * WorkManager runs this worker. doWork loads holidays first, trying the primary API and falling
 * back to the secondary one on an error response or an exception. It then reads ad settings,
 * trying both APIs in turn. A usable holiday response replaces all admin events in the database,
 * and the outcome is saved as a fetch status and returned to WorkManager. All database and
 * preference steps need the held context, which doWork clears at the end, so they must run before
 * that.
 */
package com.zalrevio.kalendarium.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.database.AppDatabase
import com.zalrevio.kalendarium.database.DBHelper
import com.zalrevio.kalendarium.database.EventDAO
import com.zalrevio.kalendarium.database.EventEntity
import com.zalrevio.kalendarium.util.Constants
import com.zalrevio.kalendarium.util.CustomizationHelper
import com.zalrevio.kalendarium.web.CalendarAPI
import com.zalrevio.kalendarium.web.EventGsonModel
import com.google.gson.GsonBuilder

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UpdateHolidaysWorker(
        context: Context,
        workerParams: WorkerParameters) : Worker(context, workerParams) {
    /**
     * Nullable so doWork can release it after the run; the helpers skip their work once it is
     * null.
     */
    private var mContext: Context? = context

    /**
     * Lenient Gson shared by both Retrofit clients, so both endpoints are parsed the same way.
     */
    private val mGson = GsonBuilder().setLenient().create()
    /**
     * The base URL can be overridden through a system property, and the default is used otherwise;
     * the same applies to the secondary client.
     */
    private val mRetrofit1 = Retrofit.Builder()
            .baseUrl(System.getProperty("kalendarium.api.primary", "https://primary.example/api/"))
            .addConverterFactory(GsonConverterFactory.create(mGson))
            .build()
    private val mRetrofit2 = Retrofit.Builder()
            .baseUrl(System.getProperty("kalendarium.api.secondary", "https://secondary.example/api/"))
            .addConverterFactory(GsonConverterFactory.create(mGson))
            .build()
    private val mCalendarAPI1: CalendarAPI = mRetrofit1.create(CalendarAPI::class.java)
    private val mCalendarAPI2: CalendarAPI = mRetrofit2.create(CalendarAPI::class.java)

    override fun doWork(): Result {
        Log.d(TAG, "doWork")
        // Both loads make blocking calls, run one after the other on the worker's background
        // thread.
        val result: Result = loadHolidaysDataFromWebAPI()
        loadAdPrefsFromWebAPI()

        // Records whether the holiday load succeeded, whichever endpoint supplied the data.
        CustomizationHelper.setFetchAdminEventsStatus(mContext, result == Result.success())

        mContext?.let {
            // Posting to the main looper starts the service on the main thread rather than on the
            // worker thread.
            Handler(Looper.getMainLooper()).post {
                AlarmSchedulerService.startService(it)
            }
        }

        // The posted lambda keeps its own captured context, so clearing the field here does not
        // affect the service start.
        mContext = null

        return result
    }

    private fun loadHolidaysDataFromWebAPI(): Result {
        Log.d(TAG, "loadHolidaysDataFromWebAPI")

        var result: Result
        val eventsTry = mCalendarAPI1.sendEventsRequest(Constants.currentCountry().country)
        try {
            val response = eventsTry.execute()
            if (response.isSuccessful) {
                Log.d(TAG, "response1 - successful")
                addEventsToDB(response.body())
                result = Result.success()
            } else {
                // A non-2xx status falls through to the secondary endpoint. The error body is read
                // only for the log.
                Log.e(TAG, "Response to eventsTry1 was unsuccessful: " + response.errorBody()?.string())
                // Fall back to the second endpoint
                result = loadHolidaysDataFromSecondWebAPI()
            }
        } catch (e: Exception) {
            System.out.print(e.message)
            // Network and parsing exceptions also fall back to the secondary endpoint.
            result = loadHolidaysDataFromSecondWebAPI()
        }

        return result
    }

    private fun loadHolidaysDataFromSecondWebAPI(): Result {
        var result: Result
        val eventsTry = mCalendarAPI2.sendEventsRequest(Constants.currentCountry().country)
        try {
            val response = eventsTry.execute()
            if (response.isSuccessful) {
                Log.d(TAG, "response2 - successful")
                // A null body leaves the database untouched, but the result is still success.
                addEventsToDB(response.body())

                result = Result.success()
            } else {
                Log.e(TAG, "Response to eventsTry2 was unsuccessful: " + response.errorBody()?.string())
                // When both endpoints fail, the worker returns failure rather than retry, so
                // WorkManager does not reschedule this run.
                result = Result.failure()
            }
        } catch (e: Exception) {
            System.out.print(e.message)
            result = Result.failure()
        }
        return result
    }

    /** Stores the ad settings of this app's AdMob id, from the first endpoint that answers. */
    private fun loadAdPrefsFromWebAPI() {
        val context = mContext ?: return
        for (api in listOf(mCalendarAPI1, mCalendarAPI2)) {
            try {
                // Retrofit gives a null body for unsuccessful responses, so the loop moves on to
                // the next API. An exception is logged and also moves on.
                val prefs = api.sendAdMobRequest(context.getString(R.string.admob_app_id)).execute().body() ?: continue
                CustomizationHelper.setAdsPref(prefs.appId.orEmpty(), prefs.bannerId.orEmpty(), prefs.bannerStatus,
                        prefs.interstitialId.orEmpty(), prefs.interstitialStatus, context)
                return
            } catch (e: Exception) {
                Log.e(TAG, "Ad settings request failed: " + e.message)
            }
        }
    }

    /**
     * Replaces admin events by deleting all of them first, then inserting the converted list. A
     * null list leaves the table unchanged, while an empty list clears it. For example, if three
     * events arrive and one converts to null, two rows are inserted.
     */
    private fun addEventsToDB(gsonEvents: List<EventGsonModel>?) {
        mContext?.let {
            // If the helper or its database is null, the safe calls skip both the delete and the
            // insert.
            val db: AppDatabase? = DBHelper.getInstance(it)?.db
            val eventDAO: EventDAO? = db?.eventDAO()
            if (gsonEvents != null) {
                eventDAO?.deleteAllAdminEvents()

                val eventEntities: ArrayList<EventEntity> = ArrayList()
                for (gsonEvent in gsonEvents) {
                    EventEntity.from(gsonEvent)?.let {
                        eventEntities.add(it)
                    }
                }

                eventDAO?.insertAll(eventEntities)
            }
        }
    }

    companion object {
        const val TAG = "UpdateHolidaysWorker"
    }
}
