/*
 * Wraps KeysManager's vehicle status and auth flag with typed access and exception handling, and
 * keeps speed and heading only in memory. Reads and writes go straight through to KeysManager.
 * Every exception is caught, so callers get VehicleStatus.AVAILABLE or the in-memory auth flag
 * instead of a crash.
 */
package com.garberel.coopebombas.driver.utils

import android.util.Log
import com.garberel.coopebombas.driver.enums.VehicleStatus

object MobileStatus {

    private var driverAuthStatus : Boolean = false

    var speed : Double = 0.0

    var heading : Double = 0.0

    /**
     * Reads the current status before writing the new one so it can be kept as the previous
     * status. If that read throws, neither value is written.
     */
    fun setStatus(status: VehicleStatus){
        try {
            val previousStatus = KeysManager.GetStatus()
            KeysManager.SetPreviousStatus(previousStatus)
            KeysManager.SetStatus(status.status)
        }catch (e: Exception){
            Log.e("setStatus", e.message.toString())
        }
    }

    fun getStatus() : VehicleStatus {
        var status : VehicleStatus  = VehicleStatus.AVAILABLE
        try {
            val statusId = KeysManager.GetStatus()
            status = VehicleStatus.getStatusDescription(statusId)
        }catch (e: Exception){
            Log.e("getStatus", e.message.toString())
        }
        return status
    }

    fun getPreviousStatus() : VehicleStatus {
        var status : VehicleStatus  = VehicleStatus.AVAILABLE
        try {
            val statusId = KeysManager.GetPreviousStatus()
            status = VehicleStatus.getStatusDescription(statusId)
        }catch (e: Exception){}
        return status
    }

    fun getAuthStatus() : Boolean {
        return try {
            KeysManager.GetAuthStatus()
        }catch (e: Exception){
            Log.e("setAuthStatus", e.message.toString())
            driverAuthStatus
        }
    }

    /**
     * The in-memory copy is set first, so getAuthStatus can still return it when reading the
     * preference fails.
     */
    fun setAuthStatus(status: Boolean){
        try {
            driverAuthStatus = status
            KeysManager.SetAuthStatus(driverAuthStatus)
        }catch (e: Exception){
            Log.e("setAuthStatus", e.message.toString())
        }
    }
}
