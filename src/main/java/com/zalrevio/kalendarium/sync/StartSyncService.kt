/*
 * Queues the holiday update worker as unique one-time work that waits until a network is
 * connected.
 */
package com.zalrevio.kalendarium.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

object StartSyncService {
    private const val WORK_NAME = "update_holidays_work"

    /** Replaces a pending sync, so a country change fetches the new country. */
    fun enqueueUpdateWorkRequest(context: Context) {
        val request = OneTimeWorkRequest.Builder(UpdateHolidaysWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // REPLACE drops a still-pending sync of this name only. The hourly retry uses its own
        // name, so a retry already waiting is left in place.
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }
}
