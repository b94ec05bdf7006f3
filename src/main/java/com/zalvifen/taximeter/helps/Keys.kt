/*
 * Collects constants shared by the helpers: notification channel, id and title, trip-update
 * parameters, and the speed limit and fare step used by TaximeterUtils.
 */
package com.zalvifen.taximeter.helps

object Keys
{
    const val UPDATE_TIME = 1000
    const val dbVersion    = 1

    const val CHANNEL_ID = "channel_01" // The id of the channel.
    const val NOTIFICATION_ID  = 12345678
    const val COMPANY_NAME = "Taximetro"

    const val PARAM_CODE_UPDATE_TRIP = 2249
    const val PARAM_UPDATE_TRIP = "trip_taximeter"
    const val PARAM_INTENT = "pendingIntent"

    const val WAIT_TIME = 60
    const val TEST_DELAY = (4800.toLong())
    const val DELAY_TIME_ML = (1001.toLong())

    // calculatePrice charges one step per full multiple of this distance, and only the entry fare
    // below it.
    const val distanceOfCost = 78
    const val maxSpeed: Int = 100
    const val DISTANCE_FOR_UPDATE: Int = 10

    const val tableName = "zalvifen"
}
