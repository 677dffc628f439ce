package com.zalrevio.kalendarium.util

import java.util.concurrent.atomic.AtomicInteger

object NotificationID {
    // Foreground notification of AudioAlarmService.
    const val ID = 1

    // Reminder ids start above ID and AlarmNotificationService's placeholder 776.
    private val nextId = AtomicInteger(1000)

    fun getID(): Int = nextId.incrementAndGet()
}
