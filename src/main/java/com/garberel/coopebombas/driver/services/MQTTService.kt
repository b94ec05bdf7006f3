/*
 * Runs as a foreground service that keeps the driver's device tracking and reporting in the
 * background. onCreate starts location updates, then takes a wake lock, registers a
 * default-network callback and EventBus, and starts a repeating Handler loop. On each tick the
 * loop checks the MQTT connection, publishes status, retries any pending service-finish publish,
 * and renews the QoS subscription once it is a minute old. Location fixes from either the fused
 * client or the GPS LocationManager feed the speed alert and Utility.updateLocation. Provider and
 * network changes are posted as ProviderStatusPJO events, and onDestroy tears all of this down.
 */
package com.garberel.coopebombas.driver.services

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import android.util.Log

import androidx.core.app.ActivityCompat

import com.garberel.coopebombas.driver.MainActivity
import com.garberel.coopebombas.driver.enums.CommandName
import com.garberel.coopebombas.driver.enums.ConnectivityType
import com.garberel.coopebombas.driver.enums.TypeProvider
import com.garberel.coopebombas.driver.mqtt.MQTTClient
import com.garberel.coopebombas.driver.mqtt.MQTTServicePublish
import com.garberel.coopebombas.driver.mqtt.MQTTStatusPublish
import com.garberel.coopebombas.driver.mqtt.MQTTUtils
import com.garberel.coopebombas.driver.pojo.ProviderStatusPJO
import com.garberel.coopebombas.driver.utils.Crashlytics
import com.garberel.coopebombas.driver.utils.Keys
import com.garberel.coopebombas.driver.utils.KeysManager
import com.garberel.coopebombas.driver.utils.NetworkUtil
import com.garberel.coopebombas.driver.utils.Utility
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Is also the LocationListener handed to LocationManager, so onLocationChanged and the provider
 * callbacks fire only on the path without Play services.
 */
class MQTTService : Service(), LocationListener {

    private val TAG = "MQTTService"

    private val TAG_WAKE_LOCK = "com.rioapp.demo.driver.services:MQTTService"

    /**
     * Shared by both location paths; the fused request uses half of it (2000 ms) as its fastest
     * interval.
     */
    private val UPDATE_INTERVAL_IN_MILLISECONDS: Long = 4000

    private val LOCATION_UPDATE_SMALLEST_DISPLACEMENT_METERS = 4f

    /**
     * Set only when Play services are unavailable; mFusedLocationClient is set only when they are
     * available, so onDestroy's safe calls skip whichever one stayed null.
     */
    private var locationManager: LocationManager? = null
    private var pendingIntent: PendingIntent? = null

    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationCallback: LocationCallback? = null
    /**
     * Bound to the looper of the thread that runs onCreate, so every report tick runs on that
     * thread.
     */
    private var timer: Handler? = null
    private var wakeLock: WakeLock? = null

    private var networkCallback: NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        // Goes foreground before any location, network or MQTT work starts.
        startForeground(
            Keys.NOTIFICATION_ID,
            Utility.createNotification(applicationContext, "Trabajando")
        )
        initLocationRequest()
        sendLocationReport()
        Utility.createAlarmManager(applicationContext)
    }

    private fun sendLocationReport() {
        startWakeLock()
        registerNetworkState()
        // EventBus throws when the same subscriber registers twice, hence the guard.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        timer = Handler(Looper.myLooper()!!)
        timer?.post(runnableReportStatus)
    }

    /**
     * Every step sits inside the try, so a failing tick is only logged and postDelayed always
     * re-arms the loop; only onDestroy's removeCallbacksAndMessages ends it. Preferences are
     * restored first because the later steps read from KeysManager.
     */
    private val runnableReportStatus: Runnable = object : Runnable {
        override fun run() {
            try {
                if (KeysManager.isSharedPreferencesNull())
                    KeysManager.SetSharedPreferencesContext(applicationContext)
                MQTTUtils.validateClientConnected(applicationContext)
                MQTTStatusPublish.reportStatus()
                verifyServiceFinalize()
                verifyQosSubscription()
            } catch (ex: Exception) {
                Crashlytics.log(TAG, ex)
                Log.e(TAG, ex.message.toString())
            }
            timer?.postDelayed(this, Keys.TIME_REPORT_STATUS)
        }
    }

    /**
     * Events are only produced on API N and above; below that, networkCallback stays null and no
     * network events are posted.
     */
    private fun registerNetworkState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val connectivityManager = getSystemService(
                CONNECTIVITY_SERVICE
            ) as ConnectivityManager
            networkCallback = object : NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    // Status comes from NetworkUtil rather than from the network argument, so it
                    // reflects the connection that remains: if Wi-Fi is lost while mobile data is
                    // still up, onLost posts statusMobile true. Both flags are false when the type
                    // is neither.
                    val connectionType: Int = NetworkUtil.getConnectivityStatus(applicationContext)
                    val networkMobile = connectionType == ConnectivityType.TYPE_MOBILE.status
                    val networkWifi = connectionType == ConnectivityType.TYPE_WIFI.status
                    notifyNetWorkProviderChange(networkWifi, networkMobile)
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    val connectionType: Int = NetworkUtil.getConnectivityStatus(applicationContext)
                    val networkMobile = connectionType == ConnectivityType.TYPE_MOBILE.status
                    val networkWifi = connectionType == ConnectivityType.TYPE_WIFI.status
                    notifyNetWorkProviderChange(networkWifi, networkMobile)
                }
            }
            connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
        }
    }

    private fun unRegisterNetworkState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val connectivityManager = getSystemService(
                CONNECTIVITY_SERVICE
            ) as ConnectivityManager
            // On API N and above, the callback was created by registerNetworkState during
            // onCreate.
            connectivityManager.unregisterNetworkCallback(networkCallback!!)
        }
    }

    private fun startWakeLock() {
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK)
            // The timeout is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms (seven days); onDestroy
            // releases the lock earlier if it is still held.
            wakeLock?.acquire(7 * 24 * 60 * 60 * 1000L)
        } catch (ignored: Exception) {
        }

    }

    /**
     * The event carries only the Wi-Fi and mobile flags; statusGPS keeps its default from
     * ProviderStatusPJO.
     */
    fun notifyNetWorkProviderChange(statusWifi: Boolean, statusMobile: Boolean) {
        val providerStatus = ProviderStatusPJO()
        providerStatus.type = TypeProvider.NETWORK_PROVIDER.toString()
        providerStatus.statusMobile = statusMobile
        providerStatus.statusWifi = statusWifi
        EventBus.getDefault().post(providerStatus)
    }

    /**
     * Alerts are skipped when the setting is off or the fix reports zero speed.
     */
    private fun notifyAlertVelocity(location: Location) {
        try {
            if (KeysManager.isSharedPreferencesNull())
                KeysManager.SetSharedPreferencesContext(applicationContext)
            val alertOfVelocity = KeysManager.GetAlertVelocity()
            if (!alertOfVelocity)
                return
            if (location.speed == 0f)
                return
            val maxSpeed = KeysManager.GetVelocityOfAlert()
            // Location speed is in m/s, and 3.6 converts it to km/h: 25 m/s gives 90 km/h, which
            // triggers the notification when the stored limit is 80.
            val speed = location.speed * 3.6f

            if (speed >= maxSpeed) {
                Utility.createNotification(
                    applicationContext,
                    "Has excedido el límite de velocidad",
                    false,
                    Keys.NOTIFICATION_GLOBAL_ID
                )
            }
            Log.d(
                TAG,
                "Velocidad: " + location.speed.toString() + " m/h | " + speed.toString() + " km/h - Max Speed " + maxSpeed
            )
        } catch (ex: Exception) {
            Crashlytics.log(TAG, ex)
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        // A null intent or a missing extra leaves pendingIntent null.
        pendingIntent =
            if (intent == null) null else intent.getParcelableExtra(MainActivity.PARAM_INTENT)
        // Each bind gets a new LocalBinder.
        return LocalBinder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system will not recreate the service on its own after killing it.
        return START_NOT_STICKY
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    override fun onDestroy() {
        super.onDestroy()
        mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
        locationManager?.removeUpdates(this)
        stopForeground(true)
        // Disconnects with 3 and ignores both the success and the failure outcome.
        MQTTUtils.disconnectAsync(3,
            {}, {})
        unRegisterNetworkState()
        EventBus.getDefault().unregister(this)
        // Passing null removes every pending post, which stops the report loop.
        timer?.removeCallbacksAndMessages(null)
        if (wakeLock != null) {
            // Releasing a wake lock that is not held throws, so the lock is released only when
            // isHeld is true.
            if (wakeLock!!.isHeld) {
                wakeLock!!.release()
            }
        }
        stopSelf()
    }

    /**
     * The default EventBus thread mode runs this on whichever thread posted the command; only
     * SUBSCRIPTION_QOS causes any action.
     */
    @Subscribe
    fun onEventCommand(commandName: CommandName) {
        when (commandName) {
            CommandName.SUBSCRIPTION_QOS -> MQTTUtils.initQOSubscription()
            else -> {
            }
        }
    }

    private fun verifyQosSubscription() {
        try {
            val sra = KeysManager.GetSRA()
            // Elapsed milliseconds since the stored timestamp. A value stored 90,000 ms ago gives
            // 90 s, so the subscription is renewed; at 59 s nothing happens.
            val subTime = Date().time - sra
            val seconds = subTime / 1000
            Log.d(TAG, "Seconds: $seconds" + "s")
            if (seconds >= 60)
                MQTTUtils.initQOSubscription()
        } catch (ex: Exception) {
            Log.e(TAG, ex.message.toString())
            Crashlytics.log(TAG, ex)
        }
    }

    private fun verifyServiceFinalize() {
        try {
            // A non-zero stored id marks a finish that is still pending.
            val orderId = KeysManager.GetServiceIdFinalize()
            val isNil = orderId == 0L
            if (isNil)
                return
            if (orderId == 0L || orderId < 0L || isNil || !MQTTClient.isConnected())
                return
            // The success callback resets the stored id to 0, so the next tick does not resend. On
            // failure the id stays, and the next tick retries while the client is connected.
            MQTTServicePublish.finishService(orderId,
                0L,
                false,
                0L,
                { KeysManager.SetServiceIdFinalize(0) },
                {}
            )
        } catch (ex: Exception) {
            Log.e(TAG, "Error: " + ex.message)
        }
    }

    /**
     * Gives clients that bind in the same process a direct reference to this service instance.
     */
    inner class LocalBinder : Binder() {
        val service: MQTTService
            get() = this@MQTTService
    }

    private fun initLocationRequest() {
        // With Play services the fused client is used; otherwise the plain GPS provider is used,
        // with this service as the listener.
        if (Utility.isGooglePlayAvailable(applicationContext)) {
            startLocationUpdates()
        } else {
            locationManager =
                getSystemService(LOCATION_SERVICE) as LocationManager
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // With neither permission granted, the method returns and no updates are
                // requested; nothing is reported.
                return
            }
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                UPDATE_INTERVAL_IN_MILLISECONDS,
                LOCATION_UPDATE_SMALLEST_DISPLACEMENT_METERS, this
            )
        }
    }

    /**
     * Receives fixes only from the LocationManager path; fused fixes arrive through
     * mLocationCallback.
     */
    override fun onLocationChanged(location: Location) {
        notifyAlertVelocity(location)
        Utility.updateLocation(applicationContext, location)
        Log.d(TAG, "OnLocation ---*--- Provider  $location")
    }

    override fun onProviderEnabled(provider: String) {
        notifyLocationProviderChange(true)
        Log.d(TAG, "Enable ---*--- Provider  $provider")
    }

    override fun onProviderDisabled(provider: String) {
        notifyLocationProviderChange(false)
        Log.d(TAG, "Disable ---*--- Provider  $provider")
    }

    private fun startLocationUpdates() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(applicationContext)
        val mLocationRequest:LocationRequest = LocationRequest()
        mLocationRequest.interval = UPDATE_INTERVAL_IN_MILLISECONDS
        // 4000 / 2 = 2000 ms, the fastest rate at which fixes are accepted.
        mLocationRequest.fastestInterval = UPDATE_INTERVAL_IN_MILLISECONDS / 2
        mLocationRequest.smallestDisplacement = LOCATION_UPDATE_SMALLEST_DISPLACEMENT_METERS
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Mirrors the LocationListener handling: fixes go to the speed alert and the location
        // update, and availability changes are posted as GPS provider status.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)
                if (locationResult?.lastLocation != null) {
                    notifyAlertVelocity(locationResult.lastLocation!!)
                    Utility.updateLocation(applicationContext, locationResult.lastLocation)
                }
            }

            override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
                super.onLocationAvailability(locationAvailability)
                if (locationAvailability != null) {
                    notifyLocationProviderChange(locationAvailability.isLocationAvailable)
                }
            }
        }
        // One granted permission (fine or coarse) is enough to request updates. Without either,
        // only the last-known location below is fetched.
        if ((ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) ) {
            mFusedLocationClient?.requestLocationUpdates(mLocationRequest, mLocationCallback, null)
        }

        // Seeds the stored location right away rather than waiting for the first periodic fix; the
        // location passed on may be null.
        mFusedLocationClient?.lastLocation
            ?.addOnSuccessListener { location : Location? ->
                Utility.updateLocation(applicationContext, location)
            }
    }

    /**
     * Used by both location paths, so subscribers see one GPS event type whether the state came
     * from a provider being enabled or disabled or from fused availability.
     */
    fun notifyLocationProviderChange(status: Boolean) {
        val providerStatus = ProviderStatusPJO()
        providerStatus.type = TypeProvider.GPS_PROVIDER.toString()
        providerStatus.statusGPS = status
        EventBus.getDefault().post(providerStatus)
    }
}
