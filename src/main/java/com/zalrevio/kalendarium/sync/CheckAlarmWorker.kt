package com.zalrevio.kalendarium.sync

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Periodic re-run of the alarm scheduler (enqueued by MainActivity every 4 hours). */
class CheckAlarmWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        AlarmSchedulerService.scheduleAlarms(applicationContext)
        return Result.success()
    }
}
