/*
 * Manages one shared MQTT client: it configures and connects it, starts subscriptions, logs in,
 * publishes with retries, disconnects and stops the related Android services. Both connect paths
 * first run validateClientConfig, which readies stored preferences and creates the shared
 * MQTTClient once, keyed by the stored plate. After a successful connect, or an "already
 * connected" error, subscriptions start on the plate's queue and on the broadcast offer; the login
 * path then also publishes a login. A connect-in-progress error retries subscription once after
 * two seconds, while publish and disconnect retry on timers with a falling attempt count.
 */
package com.garberel.coopebombas.driver.mqtt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.garberel.coopebombas.driver.enums.TopicName
import com.garberel.coopebombas.driver.services.MQTTService
import com.garberel.coopebombas.driver.utils.Crashlytics
import com.garberel.coopebombas.driver.utils.JSONObjectMapper
import com.garberel.coopebombas.driver.utils.Keys
import com.garberel.coopebombas.driver.utils.KeysManager
import com.garberel.coopebombas.driver.utils.Utility
import java.util.Timer
import java.util.TimerTask
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.android.service.MqttService
import org.eclipse.paho.client.mqttv3.MqttException

object MQTTUtils {
    private const val TAG = "MQTTUtils"

    private fun validateClientConfig(context: Context) {
       // Preferences need a context before the plate and area below can be read from them.
       if(KeysManager.isSharedPreferencesNull())KeysManager.SetSharedPreferencesContext(context)
       val placa = KeysManager.GetPlaca()
       val idArea = KeysManager.GetArea()
       // The stored plate serves as the MQTT client id; once a client exists it is reused, so a
       // later plate change has no effect here.
       if(!MQTTClient.isClientNotNull())MQTTClient.initialize(MqttAndroidClient(context, Keys.MQTT_BROKER_URL, placa))
       // Options and the callback handler are installed only while isOptionsConfigured reports
       // false.
       if(!MQTTClient.isOptionsConfigured()){
           MQTTClient.setOptions(placa,idArea.toString(),MQTTCallback.withContext(context))
           MQTTClient.addHandler(MQTTCallback.withContext(context))
       }
    }


    /**
     * When the client is already connected, isReconnect set to true re-runs the subscriptions;
     * with false nothing more happens.
     */
    fun validateClientConnected(context: Context, isReconnect: Boolean = false){
        validateClientConfig(context)
        if (!MQTTClient.isConnected()) {
            MQTTClient.connect(success = {
                initQOSubscription()
            }, error = {
                errorValidateConnection(it)
            })
        } else if(isReconnect){
            initQOSubscription()
        }
    }

    fun initQOSubscription(){
        // The !! throws if no plate is stored, and this path has no try block around it.
        MQTTClient.startQueueCommunication(KeysManager.GetPlaca()!!)
        MQTTClient.connectBroadcastOffer()
    }

    private fun errorValidateConnection(errorCode: Int?){
        // The Int code is narrowed to Short to match MqttException reason codes; a null code falls
        // through to the else branch.
        when (errorCode?.toShort()) {
            MqttException.REASON_CODE_CLIENT_CONNECTED -> {
                initQOSubscription()
            }
            MqttException.REASON_CODE_CONNECT_IN_PROGRESS -> {
                // A single retry on a new Timer thread after 2000 ms; nothing retries it again if
                // it fails.
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        initQOSubscription()
                    }
                }, 2000L)
            }
            else -> {
                // Other codes are only printed, and the caller is not notified.
                print(errorCode)
            }
        }
    }

    /**
     * Works like validateClientConnected, but always subscribes and logs in, reporting the outcome
     * through success or error.
     */
    fun initClientMqttConnectionLogin(context: Activity, success:(() -> Unit)?, error: (() -> Unit)?) {
        validateClientConfig(context)
        if (!MQTTClient.isConnected()) {
            MQTTClient.connect(success = {
               initQOSubscriptionLogin(success,error)
            }, error = {
                errorValidateConnectionLogin(it, context,success,error)
            })
        } else {
          initQOSubscriptionLogin(success,error)
        }
    }


   /**
    * Subscriptions start before the login publish. Any exception here, such as a missing stored
    * access code, plate or IMEI hitting !!, is logged and reported through error.
    */
   private fun initQOSubscriptionLogin(success:(() -> Unit)?, error: (() -> Unit)?) {
        try {
            MQTTClient.startQueueCommunication(KeysManager.GetPlaca()!!)
            MQTTClient.connectBroadcastOffer()
            // Null callbacks are replaced by empty lambdas so that login always receives
            // callables.
            MQTTSessionPublish.login(KeysManager.GetCodigoAcceso()!!, KeysManager.GetPlaca()!!, KeysManager.GetImei()!!, success ?: {}, error ?: {})
        } catch (e: Exception) {
            Crashlytics.log(TAG,e)
            error?.invoke()
        }
    }

    /**
     * Differs from errorValidateConnection in that unrecognized codes also invoke error.
     */
    private fun errorValidateConnectionLogin(errorCode: Int?, context: Activity, success:(() -> Unit)?, error: (() -> Unit)?){
        when (errorCode?.toShort()) {
            MqttException.REASON_CODE_CLIENT_CONNECTED -> {
                initQOSubscriptionLogin(success,error)
            }
            MqttException.REASON_CODE_CONNECT_IN_PROGRESS -> {
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        initQOSubscriptionLogin(success, error)
                    }
                }, 2000L)
            }
            else -> {
                print(errorCode)
                error?.invoke()
            }
        }
    }

    /**
     * intentos counts down on each retry: with the default of 2, attempts run at 2, 1 and 0, and
     * the call at -1 invokes error, giving at most three tries spaced 1000 ms apart. Messages go
     * out with QoS 0 as serialized JSON bytes.
     */
    fun publishAllMessage(message: Any, topicName: TopicName, success: (() -> Unit)?, error: (() -> Unit)?, intentos: Int = 2) {
        try {
            if (intentos < 0) {
                error?.invoke()
                return
            }
            if (MQTTClient.isConnected())
                MQTTClient.publish(topicName.toString(), 0, JSONObjectMapper.serialize(message)?.toByteArray(), success = {
                    success?.invoke()
                }, error = { code ->
                    val timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            // Cancelling the timer ends its thread before the recursive retry
                            // schedules a new one.
                            timer.cancel()
                            publishAllMessage(message, topicName, success, error, intentos - 1)
                        }
                    }, 1000L)
                })
            else {
                // Each retry's timer ends its own thread once the retry runs.
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        timer.cancel()
                        publishAllMessage(message, topicName, success, error, intentos - 1)
                    }
                }, 1000L)
            }
        }  catch (ex: MqttException) {
            Log.e(TAG, ex.message.toString())
            error?.invoke()
        }
    }


    /**
     * With the default of 3, up to four attempts run 400 ms apart before error is invoked.
     */
    fun disconnectAsync(intentos: Int = 3, success: (() -> Unit)?, error: (() -> Unit)?) {
        if (intentos < 0) {
            error?.invoke()
            return
        }
        try {
            MQTTClient.disconnect({
               success?.invoke()
                Log.d(TAG, "Disconneted success")
            }, { code ->
                when (code?.toShort()) {
                    // An already-disconnected client counts as success, not as a failure to retry.
                    MqttException.REASON_CODE_CLIENT_ALREADY_DISCONNECTED -> {
                        success?.invoke()
                    }
                    else -> {
                        Timer().schedule(object : TimerTask() {
                            override fun run() {
                                disconnectAsync(intentos - 1, success, error)
                            }
                        }, 400L)
                    }
                }
            })
        } catch (ex: MqttException) {
            error?.invoke()
            Log.e(TAG, ex.message.toString())
        }
    }
    fun stopMQTTService(context: Context) {
        try {
            val servicio = MQTTService::class.java.name
            // Stops the app's own MQTTService only when it is running; any exception is only
            // logged.
            if (Utility.isServiceRunning(servicio, context)) {
                context.stopService(Intent(context, MQTTService::class.java))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro: - ${e.message}")
        }
    }

    fun stopMqttServiceDisconnected(context: Context) {
        try {
            // Targets the Paho library's MqttService, not the app's MQTTService.
            val servicio = MqttService::class.java.name
            if (Utility.isServiceRunning(servicio, context)) {
                context.stopService(Intent(context, MqttService::class.java))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error - ${e.message}")
        }
    }
}
