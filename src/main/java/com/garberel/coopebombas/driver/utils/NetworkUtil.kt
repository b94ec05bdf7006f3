/*
 * Classifies the device's current connection into a ConnectivityType status code. On API 23 and
 * later it reads the transports of the active network. Older versions fall back to the
 * activeNetworkInfo checks, which all go through getNetworkInfo. Any exception, including a
 * missing active network, collapses to the not-connected status.
 */
package com.garberel.coopebombas.driver.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import com.garberel.coopebombas.driver.enums.ConnectivityType

class NetworkUtil {
    companion object {

        @JvmStatic
        fun getConnectivityStatus(context: Context): Int = try {
            if (Build.VERSION.SDK_INT >= 23) {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val network = cm.activeNetwork
                val capabilities = cm.getNetworkCapabilities(network)
                when {
                    // With no active network, capabilities is null and the !! throws; the catch
                    // below turns that into TYPE_NOT_CONNECTED. Cellular is tested first, so a
                    // network with both transports reports mobile.
                    capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)!! ->
                        ConnectivityType.TYPE_MOBILE.status
                    // Reached only when the network has no cellular transport.
                    cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)!! ->
                        ConnectivityType.TYPE_WIFI.status
                    else ->
                        ConnectivityType.TYPE_NOT_CONNECTED.status
                }
            } else
                when {
                    // Here Wi-Fi is tested before mobile, the reverse of the API 23 branch.
                    isConnectedWifi(context) ->
                        ConnectivityType.TYPE_WIFI.status
                    isConnectedMobile(context) ->
                        ConnectivityType.TYPE_MOBILE.status
                    else ->
                        ConnectivityType.TYPE_NOT_CONNECTED.status
                }
        }catch (e: Exception) {
            // A failed service lookup or cast also lands here.
            ConnectivityType.TYPE_NOT_CONNECTED.status
        }

        @JvmStatic
        fun getNetworkInfo(context: Context): NetworkInfo? {
            return try {
                (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
            } catch (exc: Exception) {
                // Callers treat null as not connected.
                null
            }
        }

        @JvmStatic
        fun isConnected(context: Context): Boolean {
            val info = getNetworkInfo(context)
            // Both conditions must hold, so a network that exists but is still connecting counts
            // as offline.
            return info != null && info.isConnected
        }

        @JvmStatic
        fun isConnectedWifi(context: Context): Boolean {
            val info = getNetworkInfo(context)
            return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
        }

        @JvmStatic
        fun isConnectedMobile(context: Context): Boolean {
            val info = getNetworkInfo(context)
            return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_MOBILE
        }
    }
}
