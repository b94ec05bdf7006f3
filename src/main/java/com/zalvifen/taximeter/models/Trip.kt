package com.zalvifen.taximeter.models

import java.util.Date

/**
 * The metered trip of one service: the time of the last accepted fix, the waiting seconds in sum,
 * the distance in metres and the last accepted point (0.0 while there is none).
 */
data class Trip(
    val id: Int,
    var date: Date?,
    var sum: Int?,
    var distance: Double?,
    var lat: Double? = 0.0,
    var lon: Double? = 0.0
)
