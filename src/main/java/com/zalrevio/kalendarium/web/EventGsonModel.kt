package com.zalrevio.kalendarium.web

/**
 * A holiday from the server, e.g. {"title": "New Year's Day", "date": "2024-01-01"}.
 */
class EventGsonModel(
    val title: String?,
    // yyyy-MM-dd
    val date: String?,
)
