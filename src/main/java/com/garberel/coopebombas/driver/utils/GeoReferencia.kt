/*
 * Approximates the distance in meters between two coordinates as the straight-line distance in
 * degrees times 112,000, treating latitude and longitude degrees alike. For example, differences
 * of 0.003 and 0.004 give 0.005 × 112,000 = 560 m.
 */
package com.garberel.coopebombas.driver.utils

import kotlin.math.pow
import kotlin.math.sqrt

class GeoReferencia {

    companion object {
        @JvmStatic
        fun distanceBetweenPoints(lat1: Float, lng1: Float, lat2: Float, lng2: Float): Float {
            var distanceMeters = 0f
            try {
                val factor = 112_000
                val xDistance = lat1 - lat2
                val yDistance = lng1 - lng2
                val distance =
                    sqrt(xDistance.toDouble().pow(2.0) + yDistance.toDouble().pow(2.0)) * factor
                distanceMeters = distance.toFloat()
            } catch (e: Exception) {

            }
            return distanceMeters
        }
    }

}
