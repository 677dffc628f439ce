/*
 * Runs the alarm scheduler once as background work. enqueueAlarmScheduleRequest queues it under
 * one unique name, so at most one such request waits at a time.
 */
package com.zalrevio.kalendarium.sync

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

class ScheduleAlarmsWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        AlarmSchedulerService.scheduleAlarms(applicationContext)
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "schedule_alarms_work"

        fun enqueueAlarmScheduleRequest(context: Context) {
            // REPLACE cancels a request still waiting under this name and queues the new one, so
            // repeated calls collapse into the latest.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.from(ScheduleAlarmsWorker::class.java))
        }
    }
}
