/*
 * Wraps a single Paho MqttAsyncClient in a process-wide object so callers can build it, connect,
 * attach a message callback, subscribe to plate-specific and shared topics, publish and
 * disconnect. The expected order is initialize, then connect, then addHandler and the two
 * subscribe methods, since every broker call dereferences the client. Broker results arrive
 * asynchronously through the success and error lambdas the caller passes in. Synchronous
 * exceptions are logged and sent to Crashlytics instead of being rethrown, except in disconnect.
 * Plate, area and callback set through setOptions are shared state, and the plate is the default
 * for startQueueCommunication.
 */
package com.garberel.coopebombas.driver.mqtt

import android.util.Log
import com.garberel.coopebombas.driver.pojo.RabbitConnection
import com.garberel.coopebombas.driver.utils.Crashlytics
import com.garberel.coopebombas.driver.utils.Keys
import com.garberel.coopebombas.driver.utils.KeysManager
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.greenrobot.eventbus.EventBus

object MQTTClient {

    const val TAG = "MQTTClient"

    /**
     * Stays null until initialize succeeds, and becomes null again after setClientNull. Methods
     * using client!! then throw, and their catch branches absorb the throw.
     */
    private var client: MqttAsyncClient? = null
    private var PLACA: String? = null
    private var AREA: String? = null
    private var mqttCallback: MQTTCallback? = null

    val instance: MQTTClient
        get() = this

    fun setOptions(placa: String?, area: String?, mqttCallback: MQTTCallback?) {
        PLACA = placa
        AREA = area
        this.mqttCallback = mqttCallback
    }

    /**
     * Only the callback decides the result, so setting a plate and area with a null callback still
     * counts as not configured.
     */
    fun isOptionsConfigured(): Boolean {
        return mqttCallback != null
    }

    /**
     * The client id comes from KeysManager.GetPlaca, not from the PLACA field. Persistence is in
     * memory, so in-flight message state is not kept across process restarts. If construction
     * throws, client keeps whatever value it had before.
     */
    fun initialize(mqttAndroidClient: MqttAndroidClient) {
        try {
            client = MqttAsyncClient(
                Keys.MQTT_BROKER_URL,
                KeysManager.GetPlaca(),
                MemoryPersistence()
            )
        } catch (e: MqttException) {
            e.printStackTrace()
            Crashlytics.log(TAG, e)
            Log.e(TAG, "Error: ${e.message}")
        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.log(TAG, e)
            Log.e(TAG, "Error: ${e.message}")
        }
    }

    fun isClientNotNull(): Boolean {
        return client != null
    }

    fun setClientNull() {
        client = null
    }

    /**
     * The default is read from PLACA at call time. For a plate "ABC123" the topics are "ABC123",
     * "ABC123-scheduled", "ABC123-finances" and "ABC123-notificationMessagePlate", all at QoS 0.
     * Because subscribe catches its own errors, one failing topic does not stop the rest.
     */
    fun startQueueCommunication(mPlaca: String? = PLACA) {
        try {
            // With no plate given or set through setOptions this throws, the catch logs it, and
            // none of the four plate topics are subscribed.
            subscribe(mPlaca!!, 0)
            subscribe("${mPlaca}-scheduled", 0)
            subscribe("${mPlaca}-finances", 0)
            subscribe("${mPlaca}-notificationMessagePlate", 0)
        } catch (e: MqttException) {
            Log.e(TAG, "Error: ${e.message}")
            Crashlytics.log(TAG, e)
        } catch (e: Exception) {
            Log.e(TAG, "Error: ${e.message}")
            Crashlytics.log(TAG, e)
        }
    }

    /**
     * Subscribes to shared topics that do not depend on the plate, at QoS 0. Errors are handled
     * inside subscribe, so callers get no signal when a subscription fails.
     */
    fun connectBroadcastOffer() {
        try {
            subscribe("broadcast", 0)
            subscribe("offer", 0)
            subscribe("nextShift", 0)
            subscribe("notificationMessage", 0)
        } catch (e: MqttException) {
            Log.e(TAG, "Error: ${e.message}")
            Crashlytics.log(TAG, e)
        } catch (e: Exception) {
            Log.e(TAG, "Error: ${e.message}")
            Crashlytics.log(TAG, e)
        }
    }

    /**
     * An already connected client returns early without calling either lambda. A caller that waits
     * for success will therefore get no callback in that case.
     */
    fun connect(success: () -> Unit, error: (error: Int?) -> Unit) {
        try {
            if (client != null && client!!.isConnected) {
                return
            }

            val options = MqttConnectOptions().apply {
                // With a persistent session, the broker keeps this client id's subscriptions
                // between connections. Automatic reconnect is off, so reconnecting is left to the
                // caller.
                isCleanSession = false
                userName = Keys.MQTT_USERNAME
                password = Keys.MQTT_PASSWORD.toCharArray()
                isAutomaticReconnect = false
            }

            client!!.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    success.invoke()
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    // Null when the token or its exception is absent.
                    val errorCode: Int? = asyncActionToken?.exception?.reasonCode
                    error.invoke(errorCode)
                    Log.e(TAG, "Failed to connect ${exception?.toString()}")
                    Crashlytics.log(TAG, exception!!)
                }
            })
        } catch (e: MqttException) {
            error.invoke(null)
            Log.e(TAG, "Error: ${e.message}")
            Crashlytics.log(TAG, e)
        } catch (e: Exception) {
            // A null client lands here as a NullPointerException, so error receives null rather
            // than a broker reason code.
            error.invoke(null)
            Log.e(TAG, "Error: ${e.message}")
            Crashlytics.log(TAG, e)
        }
    }

    /**
     * The result is only logged. Nothing is returned or passed back to the callers.
     */
    private fun subscribe(topicName: String, qos: Int) {
        try {
            client!!.subscribe(topicName, qos, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Successfully subscribe $topicName")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to subscribe ${exception?.toString()}")
                    Crashlytics.log(TAG, exception!!)
                }
            })
        } catch (e: MqttException) {
            Log.e(TAG, "Error: ${e.message}")
            Crashlytics.log(TAG, e)
        } catch (e: Exception) {
            Log.e(TAG, "Error: ${e.message}")
            Crashlytics.log(TAG, e)
        }
    }

    fun publish(topicName: String, qos: Int, payload: ByteArray?, success: () -> Unit, error: (Int?) -> Unit) {
        try {
            // A throw before the async call, such as with no client, reaches error through the
            // catch branches.
            client!!.publish(topicName, MqttMessage(payload).apply { this.qos = qos }, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    success.invoke()
                    Log.d(TAG, "Successfully publish")

                    // After a publish succeeds while KeysManager reports the connection lost, a
                    // RabbitConnection(true, …) event is posted so EventBus subscribers learn that
                    // the link works again.
                    if (KeysManager.isConnectionLost()) {
                        EventBus.getDefault()?.post(RabbitConnection(true, "Successfully rabbit connect"))
                    }
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {

                    val errorCode: Int? = asyncActionToken?.exception?.reasonCode
                    error.invoke(errorCode)

                    Log.d(TAG, "Failed to publish ${exception?.toString()}")
                    Crashlytics.log(TAG, exception!!)
                }
            })
        } catch (e: MqttException) {
            // A synchronous MqttException passes its reason code, while any other exception passes
            // null.
            error.invoke(e.reasonCode)
            Log.e(TAG, "Error: ${e.message}")
            Crashlytics.log(TAG, e)
        } catch (e: Exception) {
            error.invoke(null)
            Log.e(TAG, "Error: ${e.message}")
            Crashlytics.log(TAG, e)
        }
    }

    /**
     * Replaces any earlier callback on the client. Called before initialize, the throw is caught
     * and logged and no handler is attached.
     */
    fun addHandler(mqttCallback: MQTTCallback) {
        try {
            client!!.setCallback(mqttCallback)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Error 247: ${e.message}")
            Crashlytics.log(TAG, e)
        }
    }

    /**
     * With a null client neither lambda is called. Only MqttException is caught here, so other
     * exceptions reach the caller. The client reference is kept after disconnecting; setClientNull
     * clears it.
     */
    fun disconnect(success: () -> Unit, error: (Int?) -> Unit) {
        try {
            if (client != null) {
                client!!.disconnect(null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        success.invoke()
                        Log.d(TAG, "Successfully disconnected")
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {

                        val errorCode: Int? = asyncActionToken?.exception?.reasonCode
                        error.invoke(errorCode)

                        Log.d(TAG, "Failed to disconnected ${exception?.toString()}")
                        Crashlytics.log(TAG, exception!!)
                    }
                })
            }
        } catch (e: MqttException) {
            error.invoke(e.reasonCode)
            Log.e(TAG, "Error: ${e.message}")
            Crashlytics.log(TAG, e)
        }
    }

    /**
     * Reports false both before initialize and after setClientNull.
     */
    fun isConnected(): Boolean {
        return client != null && client!!.isConnected
    }
}
