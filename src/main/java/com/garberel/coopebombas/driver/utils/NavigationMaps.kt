/*
 * Opens turn-by-turn navigation to a coordinate in Google Maps or Waze, and falls back to the
 * app's store page when the chosen app can't be started. launch picks the app, the navigate
 * functions build its URI, and tryLaunchWithApp starts it. On failure it hands over to
 * tryLaunchWithStore, which shows a toast and opens the store listing. If that also fails, it
 * shows a second toast and logs the exception.
 */
package com.garberel.coopebombas.driver.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.ContextCompat

@SuppressLint("LongLogTag")
class NavigationMaps  {

    companion object{

        enum class Maps {GOOGLE_MAPS, WAZE }

        @JvmStatic
        fun launch(mapa: Maps, context: Context, latitud: Double, longitud: Double) {
            when (mapa) {
                Maps.GOOGLE_MAPS -> {
                    navigateGoogleMaps(context, latitud, longitud)
                }
                Maps.WAZE -> {
                    navigateWaze(context, latitud, longitud)
                }
            }
        }

        @JvmStatic
        fun navigateGoogleMaps(context: Context, latitud: Double, longitud: Double) {
            // For latitud 9.93 and longitud -84.08, the URI is google.navigation:q=9.93,-84.08.
            tryLaunchWithApp(context, "com.google.android.apps.maps", "google.navigation:q=$latitud,$longitud", "Google Maps")
        }

        @JvmStatic
        fun navigateWaze(context: Context, latitud: Double, longitud: Double) {
            tryLaunchWithApp(context, "com.waze","waze://?ll=$latitud,$longitud&navigate=yes",  "Waze")
        }

        @JvmStatic
        fun tryLaunchWithApp(context: Context, packageName: String, urlData: String,  appName: String) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(urlData)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                // NEW_TASK lets startActivity work when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // Restricting the intent to one package makes startActivity throw when that app
                // isn't installed, which leads to the store fallback instead of a chooser.
                intent.setPackage(packageName)
                ContextCompat.startActivity(context, intent, null)
            } catch (e: Exception) {
                tryLaunchWithStore(context, packageName, appName)
            }
        }

        @JvmStatic
        fun tryLaunchWithStore(context: Context, packageName: String, appName: String) {
            try {
                Toast.makeText(context,"Parece que no tienes instalado \"${appName}\"", Toast.LENGTH_LONG).show()
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                ContextCompat.startActivity(context, intent, null)
            } catch (e: Exception) {
                Toast.makeText(context,"No se encontró la aplicación", Toast.LENGTH_SHORT).show()
                Crashlytics.log("@NavigationMaps", e)
            }
        }

    }
}
