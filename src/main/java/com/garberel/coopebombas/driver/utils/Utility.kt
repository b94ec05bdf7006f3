/*
 * Gathers static helpers that connect a Flutter MethodChannel to Android services: notifications,
 * a repeating alarm, permissions, device identity, screen lock, connectivity, location, external
 * launches and vibration. Several methods that take a MethodChannel.Result catch their own
 * exceptions and still call result.success with an empty or default value, so the Dart side gets a
 * value instead of a platform error. Location fixes pass through updateLocation into MobileStatus
 * and KeysManager. KeysManager needs its shared-preferences context before it is used, so some
 * methods set it on first use. The three alarm helpers build the same PendingIntent (AlarmReceiver
 * plus Keys.RECEIVE_BROADCAST_CHANNEL), so creating, checking and cancelling all refer to one
 * alarm.
 */
package com.garberel.coopebombas.driver.utils

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Window
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.garberel.coopebombas.driver.MainActivity
import com.garberel.coopebombas.driver.R
import com.garberel.coopebombas.driver.broadcasts.AlarmReceiver
import com.garberel.coopebombas.driver.enums.ConnectivityType
import com.garberel.coopebombas.driver.enums.TypeProvider
import com.garberel.coopebombas.driver.pojo.LocationDTO
import com.garberel.coopebombas.driver.pojo.ProviderStatusPJO
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

object Utility {

    /**
     * Public request codes for callers that start activities for a result; nothing in this object
     * reads them.
     */
    const val LOCATION_CHECK_ENABLE_REQUEST = 2456
    const val IGNORE_BATTERY_OPTIMIZATION_REQUEST = 1002
    private const val TAG = "Utility"

    /**
     * Walks every running service that ActivityManager reports, with Int.MAX_VALUE as the limit,
     * and returns true at the first exact match on the fully qualified class name.
     */
    fun isServiceRunning(serviceClass: String, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        for (service in manager.getRunningServices(Int.MAX_VALUE))
            if (serviceClass == service.service.className)
                return true
        return false
    }

    /**
     * Counts the app as in the foreground only when a process named exactly like the package has
     * IMPORTANCE_FOREGROUND; a null process list counts as background.
     */
    fun isAppOnForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = activityManager.runningAppProcesses ?: return false
        val packageName = context.packageName
        for (appProcess in runningAppProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == packageName)
                return true
        }
        return false
    }

    /**
     * The channelId parameter is passed to notify as the notification id, so posting twice with
     * the same id replaces the earlier notification. The channel id itself is fixed below. The
     * method returns the same Notification object it posted.
     */
    fun createNotification(context: Context,
                           text: String,
                           ongoing: Boolean = true,
                           channelId: Int = Keys.NOTIFICATION_ID): Notification {

        val notificationIntent = Intent(context, MainActivity::class.java)
        // Tapping the notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationChannelId = "89CD8"
        val channelName = "Soy Coopebombas"
        val builder = NotificationCompat.Builder(context, notificationChannelId)
        val icon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_coopebombas_icon)
        // setSmallIcon is called twice and the later call wins, so the app drawable becomes the
        // small icon. The large icon is the same drawable scaled to 128x128 without filtering.
        builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(channelName).setContentText(text)
                .setOngoing(ongoing)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.drawable.ic_coopebombas_icon)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setTicker(text)
        val notification = builder.build()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. There, a notification posted to a missing
        // channel is not shown. The channel is created once, looked up by id, and must exist
        // before notify, not before build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(notificationChannelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            if (notificationManager.getNotificationChannel(notificationChannelId) == null) notificationManager.createNotificationChannel(notificationChannel)
        }
        notificationManager.notify(channelId, notification)

        return notification
    }

    /**
     * Heading and speed are stored for any non-null fix. Coordinates are stored only when neither
     * value is exactly 0.0: for example, latitude 4.6 with longitude 0.0 updates MobileStatus but
     * leaves the saved position unchanged.
     */
    fun updateLocation(context: Context, location: Location?) {
        if (location == null) return
        try {
            MobileStatus.heading = location.bearing.toDouble()
            MobileStatus.speed = location.speed.toDouble()

            if (location.latitude == 0.0 || location.longitude == 0.0) return
            // KeysManager needs a context before it writes, so the context is set here on first
            // use.
            if (KeysManager.isSharedPreferencesNull()) KeysManager.SetSharedPreferencesContext(context)
            // The Double is converted to Float through its string form, so the stored coordinate
            // keeps only float precision, about seven significant digits.
            KeysManager.SetLatitud(location.latitude.toString().toFloat())
            KeysManager.SetLongitud(location.longitude.toString().toFloat())
        } catch (ex: Exception) {
            Log.e(TAG, ex.message.toString())
        }
    }

    /**
     * Schedules one repeating broadcast to AlarmReceiver every 1000*60*5 = 300000 ms, with the
     * first one due now. The interval is inexact, so the system may batch it. It uses the
     * elapsed-realtime clock without wakeup, so a sleeping device gets the broadcast at its next
     * wake. An alarm that already exists is left as is.
     */
    fun createAlarmManager(context: Context) {
        if (isAlarmManagerRuning(context)) return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java)
        val pIntent = PendingIntent.getBroadcast(context, Keys.RECEIVE_BROADCAST_CHANNEL, intent, 0)
        val time = (1000 * 60 * 5).toLong()
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), time, pIntent)
    }

    fun isAlarmManagerRuning(context: Context): Boolean {
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent, so
        // this only tests whether one matching the same request code and receiver intent exists.
        return PendingIntent.getBroadcast(context, Keys.RECEIVE_BROADCAST_CHANNEL, Intent(context, AlarmReceiver::class.java), PendingIntent.FLAG_NO_CREATE) != null
    }

    fun cancelAlarm(context: Context) {
        // Cancelling the PendingIntent makes later FLAG_NO_CREATE lookups return null, so
        // isAlarmManagerRuning reports false and createAlarmManager can schedule again.
        val pendingIntent = PendingIntent.getBroadcast(context, Keys.RECEIVE_BROADCAST_CHANNEL, Intent(context, AlarmReceiver::class.java), PendingIntent.FLAG_NO_CREATE)
        pendingIntent?.cancel()
    }

    fun isPermissionGranted(context: Context, permission: String): Boolean {
        try {
            // Runtime permission checks apply only from API 23; on older versions the method
            // reports true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false

        } catch (e: Exception) {
            Log.e(TAG, "addPermission:" + e.message)
        }
        return true
    }

    fun getImei(context: Context, result: MethodChannel.Result) {
        try {
            // From API 29 the reply is the upper-cased Android ID; below it, the IMEI. Any
            // exception replies with an empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) result.success(tryGetAndroidID(context))
            else result.success(tryGetIMEI(context))
        } catch (e: Exception) {
            result.success("")
        }
    }

    private fun tryGetIMEI(context: Context): String {
        val ti = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var imei = ""
        // Without READ_PHONE_STATE the empty string is returned. With it, API 26+ reads imei and
        // older versions read the deprecated deviceId.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            imei = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ti.imei
            else {
                @Suppress("DEPRECATION")
                ti.deviceId
            }
        }
        return imei
    }

    private fun tryGetAndroidID(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return androidId.uppercase()
    }

    fun getDriverId(result: MethodChannel.Result) { result.success(KeysManager.GetConductorId()) }
    fun getVehicleServiceId(result: MethodChannel.Result, context: Context) {
        // Sets the preferences context before the read, as updateLocation does.
        if (KeysManager.isSharedPreferencesNull())
            KeysManager.SetSharedPreferencesContext(context)
        result.success(KeysManager.GetTipoServicioId())
    }

    /**
     * Counts the device as locked when the keyguard is showing or, failing that, when the screen
     * is not interactive. A screen that is off with no keyguard therefore counts as locked.
     * Exceptions leave the result false.
     */
    fun isDeviceLocked(context: Context): Boolean {
        var isLocked = false

        try {
            val kgm = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            isLocked = kgm.isKeyguardLocked

            if (!isLocked) {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                isLocked = !pm.isInteractive
            }
        } catch (_: Exception) {
        }

        return isLocked
    }

    fun unlockScreen(window: Window, activity: Activity) {
        try {
            // From API 27 the activity-level calls are used. The window flags below are added on
            // every version as well.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                Log.d(TAG, "unlockScreen: set window flags for API level > 27")

                activity.setTurnScreenOn(true)
                activity.setShowWhenLocked(true)
            }

            Log.d(TAG, "unlockScreen: set window default flags")

            window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        } catch (ex: Exception) {
            Log.e(TAG, "unlockScreen: ${ex.message}")
            Crashlytics.log(TAG, ex)
        }
    }

    /**
     * Maps numeric status codes to status names, with several codes sharing one name: 1 and 6 give
     * EN_SERVICIO_ASIGNADO, and 3 gives NO_DISPONIBLE. Any unlisted code, such as 11 or -1, gives
     * null.
     */
    fun getStatus(statusCode: Int): String? {
        return when (statusCode) {
            0 -> "DISPONIBLE"
            1, 6 -> "EN_SERVICIO_ASIGNADO"
            9 -> "EN_SERVICIO_ASIGNADO_INICIADO"
            2, 3, 4, 5, 8 -> "NO_DISPONIBLE"
            7 -> "SUSPENDIDO"
            10 -> "ACOPIADO"
            else -> null
        }
    }

    fun isGooglePlayAvailable(context: Context)
            = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    fun isLocationEnable(context: Context): Boolean {
        var locationEnable = false
        try {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Only the GPS provider is checked, so a device with only network location enabled
            // reports false. Exceptions also give false.
            locationEnable = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (_: Exception) { }

        return locationEnable
    }

    fun networkStatusProvider(context: Context): ProviderStatusPJO {
        val status = NetworkUtil.getConnectivityStatus(context)
        // Both flags come from one connectivity status, so at most one is true; both are false
        // when the status matches neither type.
        val wifiPresent: Boolean = status == ConnectivityType.TYPE_WIFI.status
        val mobilePresent: Boolean = status == ConnectivityType.TYPE_MOBILE.status
        return ProviderStatusPJO().apply {
            type = TypeProvider.NETWORK_PROVIDER.toString()
            statusMobile = mobilePresent
            statusWifi = wifiPresent
        }
    }

    fun networkStatusProvider(context: Context, result: MethodChannel.Result) {
        // Same data as the overload above, serialized to a JSON string for the Dart side.
        result.success(JSONObjectMapper.serialize(networkStatusProvider(context)))
    }

    fun shareContent(context: Activity, content: String?, title: String?) {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            // Add data to the intent, the receiving app will decide what to do with it.
            shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The title is used both as the subject extra and as the chooser title.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title)
            shareIntent.putExtra(Intent.EXTRA_TEXT, content)
            ContextCompat.startActivity(context, Intent.createChooser(shareIntent, title), null)
        } catch (ex: Exception) {
            Crashlytics.log(TAG, ex)
        }
    }

    fun getCurrentLocation(context: Context, result: MethodChannel.Result) {
        // Uses the fused provider when Play services report SUCCESS; otherwise uses the
        // LocationManager GPS cache.
        if (isGooglePlayAvailable(context)) getLastLocationByGoogleService(context, result)
        else getLastLocation(context, result)
    }

    /**
     * Replies with an empty LocationDTO when neither fine nor coarse location is granted, when no
     * cached GPS fix exists, or on any exception. It reads only the last known GPS fix and never
     * requests a new one.
     */
    private fun getLastLocation(context: Context, result: MethodChannel.Result) {
        val locationDTO = LocationDTO()
        try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                result.success(JSONObjectMapper.serialize(locationDTO))
            else {
                val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (location != null) {
                    locationDTO.latitude = location.latitude
                    locationDTO.longitude = location.longitude
                    locationDTO.fakeProvider = location.isFromMockProvider
                }
                result.success(JSONObjectMapper.serialize(locationDTO))
            }
        } catch (e: Exception) {
            result.success(JSONObjectMapper.serialize(locationDTO))
        }
    }

    /**
     * The reply is asynchronous and arrives from the success or failure listener after this method
     * returns. A successful fix is also stored through updateLocation; a null fix gives an empty
     * LocationDTO.
     */
    private fun getLastLocationByGoogleService(context: Context, result: MethodChannel.Result) {
        val locationDTO = LocationDTO()
        try {
            val mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
            if (ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                result.success(JSONObjectMapper.serialize(locationDTO))
            else {
                val lastLocation = mFusedLocationClient.getLastLocation()
                if (lastLocation != null) {
                    lastLocation.addOnSuccessListener {
                        updateLocation(context, it)
                        if (it != null) {
                            locationDTO.latitude = it.latitude
                            locationDTO.longitude = it.longitude
                            locationDTO.fakeProvider = it.isFromMockProvider
                        }
                        result.success(JSONObjectMapper.serialize(locationDTO))
                    }
                            ?.addOnFailureListener { result.success(JSONObjectMapper.serialize(locationDTO)) }
                }
            }
        } catch (e: Exception) {
            result.success(JSONObjectMapper.serialize(locationDTO))
        }
    }

    fun navigateMaps(methodCall: MethodCall, result: MethodChannel.Result, context: Context) {
        // Expects "map" to name a NavigationMaps.Companion.Maps constant, plus "latitud" and
        // "longitud". A missing argument fails at !!, and an unknown name fails in valueOf; both
        // throw before any reply is sent.
        val mapName = methodCall.argument<String>("map")
        val lat = methodCall.argument<Double>("latitud")
        val lon = methodCall.argument<Double>("longitud")
        val enumMap = NavigationMaps.Companion.Maps.valueOf(mapName!!)
        NavigationMaps.launch(enumMap, context, lat!!, lon!!)
        result.success("ok")
    }

    fun tryLaunchWhatsappMessage(methodCall: MethodCall, result: MethodChannel.Result, context: Context) {
        val plate = methodCall.argument<String>("plate")
        val driverName = methodCall.argument<String>("driverName")
        // The message text is two lines, "Placa: <plate>" and "Nombre: <driverName>", URL-encoded
        // into the link. A missing argument appears as the text null.
        val url = "https://wa.me/570000000000?text=" + Uri.encode("Placa: $plate\nNombre: $driverName")
        // Launches the link with the given package and label; the reply is "ok" once this call
        // returns.
        NavigationMaps.tryLaunchWithApp(context, "com.whatsapp", url, "Whatsapp")
        result.success("ok")
    }

    fun vibrateService(context: Context, methodCall: MethodCall, result: MethodChannel.Result) {
        try {
            // The "time" argument is a duration in milliseconds. Any exception, including a
            // missing argument, is swallowed, and the reply is still "ok".
            val time = methodCall.argument<Int>("time")
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(time!!.toLong(),
                        VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(time!!.toLong())
            }
        } catch (_: Exception) { }
        result.success("ok")
    }

    fun setInitBoot(methodCall: MethodCall, result: MethodChannel.Result) {
        try {
            // A missing value fails at !!, and the exception is swallowed. The reply is "ok"
            // whether or not the value was stored.
            val value = methodCall.argument<Boolean>("value")
            KeysManager.SetInitBoot(value!!)
        } catch (_: Exception) { }
        result.success("ok")
    }

    /**
     * Replies with a fixed string rather than reading the version from package info.
     */
    fun versionName(result: MethodChannel.Result) { result.success("6.9.6") }

    /**
     * @deprecated Official Google SDK has fixed
     */
    @Suppress("DEPRECATION")
    @Deprecated("Official Google SDK has fixed")
    fun bugFixGoogleMaps(context: Context) {
        try {
            Log.d(TAG, "bugFixGoogleMaps")
            // Runs once per install: a "fixed" flag in private preferences controls whether the
            // three cached files in filesDir are deleted. File.delete returns false for files that
            // do not exist, so missing files still let the flag be written afterwards.
            val sharedPrefs = context.getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE)
            if (!sharedPrefs.contains("fixed")) {
                val corruptedZoomTables = File(context.filesDir, "ZoomTables.data")
                val corruptedSavedClientParamsV2 = File(context.filesDir, "SavedClientParameters.data.cs")
                val corruptedServerControlledParamsV1 = File(context.filesDir,
                        "DATA_ServerControlledParametersManager.data.v1." + context.packageName)
                corruptedZoomTables.delete()
                corruptedSavedClientParamsV2.delete()
                corruptedServerControlledParamsV1.delete()
                sharedPrefs.edit().putBoolean("fixed", true).apply()
            }
            Log.d(TAG, "bugFixGoogleMaps : OK")
        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
            Crashlytics.log(TAG, e)
        }
    }

}
