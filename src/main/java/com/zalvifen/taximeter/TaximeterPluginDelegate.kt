/*
 * Carries out the taximeter commands on Android. initService binds TaximeterService and hands it a
 * pending result, whose deliveries come back through onActivityResult and are passed to Dart as
 * trip updates. Once the bind completes, the connection starts the trip with the stored service
 * id, so initService sets serviceId before calling bindService. finalizeService ends the trip,
 * then stops and unbinds the service. getTripByServiceId reads a saved trip state from the
 * database.
 */
package com.zalvifen.taximeter

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.Toast
import com.zalvifen.taximeter.helps.CommandName
import com.zalvifen.taximeter.helps.DBHelper
import com.zalvifen.taximeter.helps.JSONObjectMapper
import com.zalvifen.taximeter.helps.Keys
import com.zalvifen.taximeter.helps.LocationUtils
import com.zalvifen.taximeter.service.TaximeterService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class TaximeterPluginDelegate(private val activity: Activity, private val channel:MethodChannel): PluginRegistry.ActivityResultListener {
    private var counterService: TaximeterService? = null
    private var isServiceConnected: Boolean = false
    private var serviceId: Int? = null


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // 2249 is the request code of the pending result handed to the service
        if (requestCode == Keys.PARAM_CODE_UPDATE_TRIP){

            // The payload is read as a string extra; a null Intent or a missing extra sends null
            // to Dart.
            val dataNotification = data?.getStringExtra("trip_taximeter")
            this.channel.invokeMethod(CommandName.NEW_UPDATE_TRIP.toString(), dataNotification)
            return true
        }
        // Other request codes return false so other listeners can handle them.
        return false
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            counterService = (service as TaximeterService.LocalBinder).getService()
            counterService?.initTrip(serviceId!!)
            isServiceConnected = true
        }
        override fun onServiceDisconnected(arg0: ComponentName) {
            isServiceConnected = false
            Toast.makeText(activity, "Servicio desconectado", Toast.LENGTH_LONG).show();
        }
    }


    fun initService(methodCall: MethodCall, result: MethodChannel.Result){
        LocationUtils.getCurrentLocation(this.activity,  onResult = { currentPosition ->
            })
        // Results sent through this pending intent reach onActivityResult with this request code.
        val pendingIntent  = this.activity.createPendingResult(Keys.PARAM_CODE_UPDATE_TRIP, Intent(), 0)
        val startServiceIntent = Intent(this.activity, TaximeterService::class.java)
            .putExtra("pendingIntent", pendingIntent)
        this.serviceId = methodCall.arguments as Int
        // BIND_AUTO_CREATE creates the service if it is not running, but the trip starts only
        // later in onServiceConnected. The true result therefore means the bind was requested, not
        // that the trip began.
        this.activity.bindService(startServiceIntent, this.connection, Context.BIND_AUTO_CREATE)

        result.success(true)
    }

    fun getTripByServiceId(methodCall: MethodCall, result: MethodChannel.Result){

        val serviceId: Int = methodCall.arguments as Int
        val dbInstance: DBHelper? = DBHelper.getInstance(this.activity)
        val trip = dbInstance?.readStateTrip(serviceId)

        // A found trip is sent as serialized JSON; a missing database instance and a missing trip
        // both answer null.
        if (trip != null){
            result.success(JSONObjectMapper.serialize(trip))
        }
        else{
            result.success(null)
        }
    }

    fun finalizeService(result: MethodChannel.Result){
        this.counterService?.finalizeTrip()
        val stopIntent = Intent(this.activity, TaximeterService::class.java)
        this.activity.stopService(stopIntent)
        // Only a connected service is unbound, so a repeated or early finish still answers.
        if (this.isServiceConnected) this.activity.unbindService(this.connection)
        this.isServiceConnected = false
        result.success(true)
    }

}
