/*
 * Checks location prerequisites and fetches the device's last known location. getCurrentLocation
 * picks the source: the fused provider from Google Play services when available, otherwise the
 * platform GPS provider. Results arrive through a callback that may receive null, and neither
 * lookup requests a fresh fix. The permission and provider checks are separate calls for the
 * caller to make first.
 */
package com.zalvifen.taximeter.helps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

import androidx.core.app.ActivityCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

class LocationUtils
{
    companion object
    {
        @JvmStatic
        fun isGrantedLocationPermission(context: Context): Boolean
        {
            // Either fine or coarse permission is enough to return true.
            return if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                true
            } else {
                false
            }
        }

        @JvmStatic
        fun isGPSLocationAvailable(context: Context): Boolean {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Only the GPS provider is checked; network location being on does not count.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }

        @JvmStatic
        fun isGooglePlayAvailable(context: Context): Boolean
        {
            return ConnectionResult.SUCCESS == GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        }

        @JvmStatic
        fun getCurrentLocation(context: Context, onResult: (Location?) -> Unit) {
            if(isGooglePlayAvailable(context)) {
                getLastLocationByGoogleService(context, onResult)
            } else {
                getLastLocation(context, onResult)
            }
        }

        @JvmStatic
        private fun getLastLocation(context: Context, callbacks : (Location?) -> Unit)
        {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Returns synchronously with null if GPS has no cached fix; calling it without
            // location permission throws SecurityException.
            val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            callbacks(location)
        }

        @JvmStatic
        private fun getLastLocationByGoogleService(context: Context, callbacks : (Location?) -> Unit) {
            val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
            val task = fusedLocationClient.lastLocation
            // Only success is handled: if the task fails, the callback is never invoked. A
            // successful task can still deliver a null location.
            task?.addOnSuccessListener { location: Location? ->
                callbacks(location)
            }
        }
    }
}
