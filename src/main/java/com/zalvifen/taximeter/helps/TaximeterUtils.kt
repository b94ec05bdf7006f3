/*
 * Trip arithmetic for a speed check and a stepped fare, plus a check for whether a service class
 * is running.
 */
package com.zalvifen.taximeter.helps

import android.app.Activity
import android.app.ActivityManager
import android.content.Context

import java.util.Calendar
import java.util.Date

import kotlin.math.abs

object TaximeterUtils
{
    // Example: distance 200 over 10 s gives dKm 0.2, t ≈ 0.00278 and v ≈ 72, below maxSpeed, so
    // true. Because min is fractional, the first branch is taken for any nonzero gap; a zero gap
    // gives an infinite or NaN speed and returns false.
    fun validateVelocityTrip(lastDate: Date, distance: Double) : Boolean
    {
        val calDiff = abs(Calendar.getInstance().getTime().time - lastDate.time)
        // Fractional minutes and seconds, so no part of the elapsed time is cut off
        val min = calDiff / 60000.0
        val sec = calDiff / 1000.0
        val mSec = calDiff.toDouble()
        // Elapsed time in hours, from the coarsest non-zero unit
        val t = if(min > 0) min / 60.0
            else if(sec > 0) sec / 3600.0
            else mSec / 3600000.0
        val dKm = distance / 1000
        val v = dKm / t
        return v < Keys.maxSpeed
    }

    fun isServiceRunning(serviceClass: Class<*>, activity: Activity): Boolean {
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    // Example with step 78: distance 200 gives 200/78 = 2.56, truncated to 2, so the price is the
    // entry fare plus 2 × prefTarif.
    fun calculatePrice(distance: Double, prefTarifEnter: Double, prefTarif: Double): Double {
        return if (distance < Keys.distanceOfCost) {
            prefTarifEnter
        } else  {
            prefTarifEnter + prefTarif * ((distance / Keys.distanceOfCost)).toInt()
        }
    }
}
