/*
 * Sealed event type for alarm audio, with a StopAlarm object case.
 */
package com.zalrevio.kalendarium.util

sealed interface AudioAlarmEvent {
    object StopAlarm : AudioAlarmEvent
}
