package com.garberel.coopebombas.driver.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import com.garberel.coopebombas.driver.MainActivity
import com.garberel.coopebombas.driver.enums.CommandName
import com.garberel.coopebombas.driver.enums.ConnectivityType
import com.garberel.coopebombas.driver.enums.TypeProvider
import com.garberel.coopebombas.driver.mqtt.MQTTStatusPublish
import com.garberel.coopebombas.driver.pojo.ProviderStatusPJO
import com.garberel.coopebombas.driver.services.MQTTService
import com.garberel.coopebombas.driver.utils.Crashlytics
import com.garberel.coopebombas.driver.utils.KeysManager
import com.garberel.coopebombas.driver.utils.MobileStatus
import com.garberel.coopebombas.driver.utils.NetworkUtil
import com.garberel.coopebombas.driver.utils.Utility
import java.util.Date
import org.greenrobot.eventbus.EventBus

class AlarmReceiver : BroadcastReceiver() {
    private val TAG = "AlarmReceiver"

    /**
     * Version validation runs first for every broadcast, before the action checks. Any exception
     * below is logged here and never escapes onReceive.
     */
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // The preferences context is set only when missing, so an existing one is kept.
            if (KeysManager.isSharedPreferencesNull()) {
                KeysManager.SetSharedPreferencesContext(context)
            }
            callVersionValidate()
            //Verificar si el dispositivo se ha reiniciado
            if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
                val setupMobile = KeysManager.GetInitBoot()
                if (setupMobile!!) {
                    val mIntent = Intent(context, MainActivity::class.java)
                    // NEW_TASK is required because the activity is started from a receiver
                    // context, not an activity.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(mIntent)
                }
                // Boot returns before the session check, so the service is not started from this
                // path.
                return
            }
            if (intent.action == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
                // Network changes are forwarded only below Android N; on N and later these actions
                // return without notifying.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    onNetworkProviderChange(context)
                }
                return
            } else if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    onNetworkProviderChange(context)
                }
                return
            }
            //Consultar el estado de la sesion para su autenticacion
            if (MobileStatus.getAuthStatus()) {
                //Verificar estado de servicio
                if (Utility.isServiceRunning(MQTTService::class.java.name, context)) {
                    // When the service already runs, only the time since the last SRA is checked.
                    verifyQosSubscription()
                } else {
                    //Iniciar actividades
                    val mIntent = Intent(context, MainActivity::class.java)
                    // Otherwise the activity is opened and the service started. On Android O and
                    // later this uses startForegroundService, so the service must call
                    // startForeground soon after.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(mIntent)
                    //Iniciamos los servicios del dispocitivo
                    //Verificar si el dispositivo tiene sistema operativo >= 8 (Oreo)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        //Iniciar servicios foreground
                        context.startForegroundService(
                            Intent(
                                context,
                                MQTTService::class.java
                            )
                        )
                    } else {
                        //Iniciar servicios normales
                        context.startService(Intent(context, MQTTService::class.java))
                    }
                }
            }
        } catch (ex: Exception) {
            // A null message is logged as the text "null".
            Log.e(TAG, ex.message.toString())
        }
    }

    /**
     * Método que realiza la validación de versión
     */
    private fun callVersionValidate() {
        try {
            MQTTStatusPublish.versionValidate()
        } catch (ex: Exception) {
            // Failures are only reported, so the rest of onReceive still runs.
            Crashlytics.log(TAG, ex)
        }
    }

    /**
     * Método para notificar el estado del proveedor de
     * redes de la aplicacion, indicando si se tiene conexion o no
     */
    private fun onNetworkProviderChange(context: Context) {
        val status = NetworkUtil.getConnectivityStatus(context)
        // A status matching neither type, such as not connected, posts both flags as false.
        val statusWifi = status == ConnectivityType.TYPE_WIFI.status
        val statusMobile = status == ConnectivityType.TYPE_MOBILE.status
        notifyNetWorkProviderChange(statusWifi, statusMobile, context)
    }

    private fun notifyNetWorkProviderChange(
        statusWifi: Boolean,
        statusMobile: Boolean,
        context: Context
    ) {
        //Crear el pojo para notificar
        val providerStatusPJO = ProviderStatusPJO()
        providerStatusPJO.type = TypeProvider.NETWORK_PROVIDER.toString()
        providerStatusPJO.statusMobile = statusMobile
        providerStatusPJO.statusWifi = statusWifi
        //eventBus notificamos el cambio
        EventBus.getDefault().post(providerStatusPJO)
    }

    /**
     * Método que verifica si ha pasado al menos un minuto desde el
     * último SRA registrado
     */
    private fun verifyQosSubscription() {
        try {
            //Obtener el valor del sra
            val lastReachedInterval = KeysManager.GetSRA()
            val timeNow = Date().time
            // Integer division truncates. If the SRA was stored 90000 ms ago, this gives 90 and
            // the command is posted; 59999 ms gives 59 and nothing is posted.
            val seconds = (timeNow - lastReachedInterval) / 1000
            Log.d(TAG, "Seconds: " + seconds + "s")
            //Validamos el tiempo para realizar la suscripcion
            if (seconds >= 60) {
                //Notificar el comando
                EventBus.getDefault().post(CommandName.SUBSCRIPTION_QOS)
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.message.toString())
            Crashlytics.log(TAG, ex)
        }
    }
}
