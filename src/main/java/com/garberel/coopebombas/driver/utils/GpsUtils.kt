/*
 * Checks whether the device's GPS provider is on and, if not, asks Google Play services to have it
 * turned on, reporting through a Boolean callback. The constructor prepares a SettingsClient, the
 * LocationManager and one high-accuracy LocationSettingsRequest, which every later check reuses.
 * turnGPSOn reads the provider state and goes to the settings check only when GPS is off and Play
 * services are available. The dialog or settings screen is started for result on the host activity
 * with Utility.LOCATION_CHECK_ENABLE_REQUEST, so that activity's result handler is where the
 * user's final choice arrives.
 */
package com.garberel.coopebombas.driver.utils

import android.app.Activity
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.location.LocationManager
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient

class GpsUtils(private val activity: Activity) {

    private lateinit var mSettingsClient:SettingsClient
    private var mLocationSettingsRequest:LocationSettingsRequest
    private var locationManager:LocationManager
    private lateinit var locationRequest:LocationRequest

    init {
        mSettingsClient = LocationServices.getSettingsClient(activity)
        locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    init {
        locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Intervals are in milliseconds: 10 * 1000 = 10000, or updates every 10 s, and never
        // faster than every 2 s.
        locationRequest.interval = (10 * 1000).toLong()
        locationRequest.fastestInterval = (2 * 1000).toLong()


        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        builder.setAlwaysShow(true)
        mLocationSettingsRequest = builder.build()


    }

    /**
     * Answers true at once when the GPS provider is already enabled, without contacting Play
     * services.
     */
    fun turnGPSOn(onGpsResult: (Boolean) -> Unit) {
        val hasGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (hasGps) {
            onGpsResult(true)
        } else if (Utility.isGooglePlayAvailable(activity)) {
            showGoogleRequestDialogEnableGps(onGpsResult)
        } else {
            // The callback is not invoked on this path, so a caller waiting on it gets no answer.
            println(":: UNAVAILABLE GMS ::")
        }
    }


    fun showGoogleRequestDialogEnableGps(onGpsResult: (Boolean) -> Unit) {
        mSettingsClient
            .checkLocationSettings(mLocationSettingsRequest)

            .addOnSuccessListener(activity) {
                onGpsResult(true)
            }
            .addOnFailureListener(activity) { e ->
                onGpsResult(false)
                when ((e as ApiException).statusCode) {
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->

                        try {
                            // Show the dialog by calling startResolutionForResult()
                            val rae = e as ResolvableApiException
                            // The user's answer to this dialog is delivered to the activity's
                            // onActivityResult under this request code.
                            rae.startResolutionForResult(activity, Utility.LOCATION_CHECK_ENABLE_REQUEST)
                        } catch (sie: IntentSender.SendIntentException) {
                            Log.i(TAG, "PendingIntent unable to execute request.")
                        }

                    // Play services cannot fix the settings here, so the system location settings
                    // screen is opened and the toast shows even if that launch fails.
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        try {
                            // Open the location settings
                            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            ActivityCompat.startActivityForResult(activity, intent, Utility.LOCATION_CHECK_ENABLE_REQUEST, null)
                        } catch (e: Exception) {
                        }
                        Toast.makeText(activity, "Activa tu GPS", Toast.LENGTH_LONG).show()
                    }
                }
            }
    }

}
