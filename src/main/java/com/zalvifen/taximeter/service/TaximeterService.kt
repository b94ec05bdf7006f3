/*
 * Meters a taxi trip as a bound foreground service. It adds distance from accepted location fixes,
 * and it adds waiting time when timer ticks pass without any fix. The client binds, which starts
 * the foreground notification and stores a PendingIntent, then calls initTrip to restore or create
 * the trip, start location updates and start the timer. Every change to the trip is saved through
 * DBHelper and sent to the client as serialized JSON through that PendingIntent. onDestroy stops
 * the updates, the timer and the database helper.
 */
package com.zalvifen.taximeter.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.zalvifen.taximeter.helps.DBHelper
import com.zalvifen.taximeter.helps.JSONObjectMapper
import com.zalvifen.taximeter.helps.Keys
import com.zalvifen.taximeter.helps.LocationUtils
import com.zalvifen.taximeter.helps.MNotification
import com.zalvifen.taximeter.helps.TaximeterUtils
import com.zalvifen.taximeter.models.Trip

import java.util.Date

class TaximeterService : Service(), LocationListener {

    private val binder = LocalBinder()
    /**
     * Requests fixes every 1000 ms; the fused client may also deliver them every 500 ms.
     */
    private val UPDATE_INTERVAL_IN_MILLISECONDS: Long = 1000
    private val LOCATION_UPDATE_SMALLEST_DISPLACEMENT_METERS: Float = 2.0f
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationCallback: LocationCallback? = null
    private var locationManager: LocationManager? = null
    private var trip: Trip?=null
    /**
     * Shared between the location callbacks, which set it, and onTimeUpdate, which reads and
     * clears it once per tick.
     */
    private var hasMadeLocationUpdate=false
    private var pendingIntent: PendingIntent? = null
    /**
     * Counts ticks that passed without a fix, until Keys.WAIT_TIME is reached.
     */
    private var cronoTime=0
    private var dbhelper: DBHelper? = null

    /**
     * Handler() uses the Looper of the thread that first reads this property, so the timer
     * runnable runs on that thread.
     */
    private val handler by lazy { Handler() }
    private val runnable by lazy {
        Runnable {
            onTimeUpdate()
        }
    }
    

    override fun onLocationChanged(location: Location?) {
        // The flag is set even for a null location, so the next tick counts as movement and not as
        // waiting.
        hasMadeLocationUpdate=true
        if(location!=null){
            updateTripWith(location)
        }
    }

    override fun onProviderEnabled(p0: String?) {
    }

    override fun onProviderDisabled(p0: String?) {
    }

    override fun onStatusChanged(p0: String?, p1: Int, p2: Bundle?) {
    }

    override fun onDestroy() {
        // Teardown stops the fused updates, closes the database, cancels the timer and removes
        // LocationManager updates before the notification is removed.
        if (mFusedLocationClient != null)
            mFusedLocationClient!!.removeLocationUpdates(mLocationCallback)

        if (dbhelper != null) {
            dbhelper!!.close()
            dbhelper = null
        }
        handler.removeCallbacks(this.runnable)

        if (locationManager != null) {
            locationManager!!.removeUpdates(this)
        }
        stopForeground(true)
        super.onDestroy()

    }

    override fun onBind(intent: Intent?): IBinder {
        startForeground(Keys.NOTIFICATION_ID, MNotification.createNotification(this, "Taximetro"))
        // If the extra is missing, sendMessageNotify has nothing to send and trip updates only
        // reach the database.
        this.pendingIntent = intent?.getParcelableExtra("pendingIntent")
        LocationUtils.getCurrentLocation(this) {

        }
        return binder
    }

    inner class LocalBinder : Binder() {
        // Returns this service so bound clients can call its public methods
        fun getService(): TaximeterService = this@TaximeterService
    }

    /**
     * A stored trip for serviceId is resumed and reported at once. Otherwise the trip is only
     * created when the first location arrives, so earlier ticks and fixes leave the trip
     * unchanged. Location updates and the timer start even if the read throws.
     */
    fun initTrip(serviceId:Int){
        try {
            val readTrip = readTripState(serviceId)
            if (readTrip != null ) {
                this.trip = readTrip
                this.sendMessageNotify()
                LocationUtils.getCurrentLocation(this) { location ->
                    if (location != null) {
                        updateTripWith(location)
                    }
                }
            } else {
                LocationUtils.getCurrentLocation(this) { location ->
                if (location != null) {
                    setInitialTripWith(location, serviceId)
                }
            }
            }
        } catch (e: Exception) {
            println(e.message.toString())
        }
        this.initLocationRequest()
        handler.postDelayed(this.runnable,Keys.TEST_DELAY)
    }
    /**
     * Does nothing while no trip exists.
     */
    fun finalizeTrip(){
        // Deletes the trip by its id and then clears every stored trip.
        this.deleteTripState(this.trip ?: return)
    }

    private fun setInitialTripWith(mLocation:Location,serviceId:Int){
        val date=Date()
        // The date set here serves as the time of the last accepted fix for the velocity check in
        // updateTripWith(Location).
        this.trip = Trip(serviceId,date, 0, 0.0)
        this.trip?.lat=(mLocation.latitude)
        this.trip?.lon=(mLocation.longitude)
        writeTripState(this.trip!!)

    }
    private  fun updateTripWith(sumTime:Int){
        // Until the first location creates the trip there is nothing to add the time to.
        if (this.trip == null) return
        // This overload adds waiting ticks to sum, while the Location overload adds metres to
        // distance.
        this.trip?.sum=(this.trip!!.sum!! + sumTime)
        updateTripState(this.trip!!)
        this.sendMessageNotify()
    }
     /**
      * cronoTime is not reset when a fix arrives, so waiting ticks separated by movement still add
      * up to one batch. For example, if WAIT_TIME were 3, the third waiting tick adds 3 to sum and
      * resets the counter.
      */
     private fun onTimeUpdate(){
         if(this.hasMadeLocationUpdate){
             handler.postDelayed(this.runnable,Keys.TEST_DELAY)
             this.hasMadeLocationUpdate=false
         }else{
             handler.postDelayed(this.runnable,Keys.DELAY_TIME_ML)
             cronoTime +=1
             if(cronoTime >= Keys.WAIT_TIME){
                 this.updateTripWith(cronoTime)
                 cronoTime=0
             }
         }
        
    }
    private fun updateTripWith(mLocation:Location){
        try {
        // The previous point comes from the trip's stored coordinates. If trip is null, the
        // resulting exception is caught and printed.
        val mLastLocation= Location("A")
            mLastLocation.latitude=this.trip!!.lat!!
            mLastLocation.longitude=this.trip!!.lon!!
            // A latitude or longitude of exactly 0.0 skips distance counting.
            if(mLastLocation.latitude != 0.0 && mLastLocation.longitude != 0.0){
                val nDistance=mLastLocation.distanceTo(mLocation)
                val isOKVelocity=TaximeterUtils.validateVelocityTrip(this.trip!!.date!!,nDistance.toDouble())
                // A rejected fix leaves lat, lon and date unchanged, so the next fix is measured
                // from the last accepted point.
                if(!isOKVelocity) {
                    return
                }
                    this.trip?.lat=(mLocation.latitude)
                    this.trip?.lon=(mLocation.longitude)
                    this.trip?.distance=(this.trip!!.distance!! + nDistance)
                    // Resetting date makes the next velocity check measure only the time since
                    // this fix.
                    this.trip?.date=(Date())
                    updateTripState(this.trip!!)
                    this.sendMessageNotify()
            }
        }catch (e: Exception) {
            println(e.message.toString())
        }
    }
    private fun sendMessageNotify(){
        val resultIntent= Intent()
        // Called only after trip has been assigned, so the non-null assertion holds on every path
        // shown.
        resultIntent.putExtra("trip_taximeter", JSONObjectMapper.serialize(this.trip!!))
        try {
            // The request code lets the receiver tell trip updates apart from other results sent
            // to the same PendingIntent.
            pendingIntent?.send(this,Keys.PARAM_CODE_UPDATE_TRIP,resultIntent)
        } catch (e: PendingIntent.CanceledException) {
            e.printStackTrace()
            println(e.message.toString())
        }
    }
    private fun readTripState(serviceID: Int): Trip? {
        if (dbhelper == null) {
            // Each state helper gets the DBHelper lazily, so whichever is called first creates it,
            // and it works again after onDestroy has nulled it.
            dbhelper = DBHelper.getInstance(this)
        }
        return dbhelper?.readStateTrip(serviceID)
    }

    private fun writeTripState(trip: Trip): Boolean? {
        if (dbhelper == null)
            dbhelper = DBHelper.getInstance(this)
        return dbhelper?.saveStateTrip(trip)
    }

    private fun updateTripState(trip: Trip): Boolean? {
        if (dbhelper == null)
            dbhelper = DBHelper.getInstance(this)
        return dbhelper?.updateStateTrip(trip)
    }
    private fun deleteTripState(trip: Trip): Boolean? {
        if (dbhelper == null)
            dbhelper = DBHelper.getInstance(this)
        // Deletes the trip by its id, then clears all stored trips; only the second result is
        // returned.
        dbhelper?.deleteTripById(trip.id)
        return dbhelper?.deleteTripAll()
    }

    private fun initLocationRequest() {
        // Uses the fused provider when Google Play is available, otherwise GPS through
        // LocationManager. Without location permission no updates are requested and only waiting
        // time builds up.
        val isGPlay=LocationUtils.isGooglePlayAvailable(this.applicationContext)
        if (isGPlay) {
            this.startLocationUpdates()
        }
        else {
            locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (LocationUtils.isGrantedLocationPermission(this)) {
                locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    UPDATE_INTERVAL_IN_MILLISECONDS,
                    LOCATION_UPDATE_SMALLEST_DISPLACEMENT_METERS,
                    this
                )
            }
        }

    }
    private fun startLocationUpdates() {
        this.mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this.applicationContext)
        val mLocationRequest = LocationRequest()
        mLocationRequest.interval = UPDATE_INTERVAL_IN_MILLISECONDS
        mLocationRequest.fastestInterval = UPDATE_INTERVAL_IN_MILLISECONDS / 2
        mLocationRequest.smallestDisplacement = LOCATION_UPDATE_SMALLEST_DISPLACEMENT_METERS
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        this.mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)
                if (locationResult?.lastLocation != null) {
                    // On this path the flag is set only for non-null fixes, unlike
                    // onLocationChanged.
                    hasMadeLocationUpdate=true
                    updateTripWith(locationResult.lastLocation)
                }

            }
        }
        if (LocationUtils.isGrantedLocationPermission(this))
            if (mFusedLocationClient != null)
                // A null Looper delivers callbacks on the calling thread's Looper.
                this.mFusedLocationClient!!.requestLocationUpdates(
                    mLocationRequest,
                    mLocationCallback,
                    null
                )

    }

}
