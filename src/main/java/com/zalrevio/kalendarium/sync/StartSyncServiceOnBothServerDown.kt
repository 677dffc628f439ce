package com.zalrevio.kalendarium.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** A later retry of the holiday sync after the last fetch failed on both servers. */
object StartSyncServiceOnBothServerDown {
    private const val WORK_NAME = "update_holidays_retry_work"

    /** KEEP: a retry already waiting keeps its delay. */
    fun enqueueUpdateWorkRequest(context: Context) {
        val request = OneTimeWorkRequest.Builder(UpdateHolidaysWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInitialDelay(1, TimeUnit.HOURS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }
}
