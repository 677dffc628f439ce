package com.zalrevio.kalendarium.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * In-process bus for alarm events. No replay: an event reaches only the collectors present when
 * it is sent, all of them at once.
 */
object BroadCastEvent {
    private val _audioAlarmEvents = MutableSharedFlow<AudioAlarmEvent>(extraBufferCapacity = 8)
    val audioAlarmEvents: SharedFlow<AudioAlarmEvent> = _audioAlarmEvents

    fun sendAudioAlarmEvent(event: AudioAlarmEvent) {
        _audioAlarmEvents.tryEmit(event)
    }
}
