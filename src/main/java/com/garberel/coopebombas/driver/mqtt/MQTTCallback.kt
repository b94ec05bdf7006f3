/*
 * Routes incoming MQTT messages by topic and hands the parsed payloads to the rest of the app.
 * Topics tied to this vehicle are built from the stored plate in withContext, which must run
 * before messages arrive. Until it does, those topic names keep their initial values without the
 * plate, and every `mContext!!` use throws. Each handled payload is parsed with the shared Jackson
 * mapper and posted on the default EventBus. Some payloads also open MainActivity through a
 * PendingIntent when the app is in the background. A lost connection is reported on the bus as a
 * RabbitConnection.
 */
package com.garberel.coopebombas.driver.mqtt

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.garberel.coopebombas.driver.MainActivity
import com.garberel.coopebombas.driver.enums.TypeAnswer
import com.garberel.coopebombas.driver.enums.VehicleStatus
import com.garberel.coopebombas.driver.pojo.AnswerPJO
import com.garberel.coopebombas.driver.pojo.FinanzaPJO
import com.garberel.coopebombas.driver.pojo.MqttShiftZoneUpdateResult
import com.garberel.coopebombas.driver.pojo.NotificationPJO
import com.garberel.coopebombas.driver.pojo.OfferPJO
import com.garberel.coopebombas.driver.pojo.RabbitConnection
import com.garberel.coopebombas.driver.pojo.ShiftZoneUpdate
import com.garberel.coopebombas.driver.utils.Crashlytics
import com.garberel.coopebombas.driver.utils.GeoReferencia
import com.garberel.coopebombas.driver.utils.JSONObjectMapper
import com.garberel.coopebombas.driver.utils.Keys
import com.garberel.coopebombas.driver.utils.KeysManager
import com.garberel.coopebombas.driver.utils.MobileStatus
import com.garberel.coopebombas.driver.utils.Utility
import com.fasterxml.jackson.core.type.TypeReference
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.greenrobot.eventbus.EventBus
import java.util.Date

/**
 * As a singleton, its context and topic names are shared by every place that uses this callback,
 * and the last withContext call wins.
 */
object MQTTCallback : MqttCallback {

    /**
     * Stays null until withContext runs; the handlers dereference it with !!, and the outer catch
     * in messageArrived turns the resulting exception into a log line.
     */
    private var mContext : Context? = null
    private const val OFFER_TOPIC = "offer"
    private val bus = EventBus.getDefault()
    private var SCHEDULED_TOPIC: String? = "-scheduled"
    private var FINANCES_TOPIC: String? = "-finances"
    private var PLATE_NOTIFICATIONS_TOPIC: String? = ""
    private val TAG = "MQTTCallback"




    /**
     * Stores the context, makes sure KeysManager can read preferences, and derives the per-vehicle
     * topics from the plate; a plate "ABC123" gives "ABC123-scheduled", "ABC123-finances" and
     * "ABC123-notificationMessagePlate". Failures are only logged, and the object is returned so
     * the call can be chained.
     */
    fun withContext(_context: Context) : MQTTCallback{
        mContext = _context
        try {
            // Preferences must be wired before GetPlaca reads them.
            if (KeysManager.isSharedPreferencesNull()){
                KeysManager.SetSharedPreferencesContext(_context)
            }
            val placa = KeysManager.GetPlaca()
            SCHEDULED_TOPIC = "$placa-scheduled"
            FINANCES_TOPIC = "$placa-finances"
            PLATE_NOTIFICATIONS_TOPIC = "$placa-notificationMessagePlate"
        }catch (e:Exception){
            Log.e(TAG, "${e.message} withContext")
        }
        return this
    }

    /**
     * Subscribers learn of the drop through a RabbitConnection with false; when cause is null its
     * message is null too.
     */
    override fun connectionLost(cause: Throwable?) {
        try {
            Log.d(TAG, "conexion is lost: ${cause?.message}")
            val rabbitConnection = RabbitConnection(false, cause?.message)
            bus.post(rabbitConnection)
        }catch (e:Exception){
            Crashlytics.log(TAG,e)
        }
    }

    /**
     * Topics are compared in order and the first match wins. Any exception (bad JSON, null payload
     * or context) is caught at the end and logged, so it never propagates to the MQTT client and
     * that message is dropped.
     */
    override fun messageArrived(topic: String?, message: MqttMessage?) {
        Log.d(TAG, "Topic: $topic Message: ${message?.toString()}")
        try {
            // Shift-queue updates are ignored unless the vehicle is currently ACOPIADO.
            if (topic == "nextShift"){
                if (MobileStatus.getStatus() == VehicleStatus.ACOPIADO) {
                    emitUpdateShiftZone(message)
                }
            }
            else if (topic == "notificationMessage") {
                val notification = JSONObjectMapper.objectMapper.readValue(message!!.payload,NotificationPJO::class.java)
                bus.post(notification)
            }
            else if (topic == PLATE_NOTIFICATIONS_TOPIC) {
                val notification = JSONObjectMapper.objectMapper.readValue(message!!.payload,NotificationPJO::class.java)
                bus.post(notification)
            }
            else if (topic == SCHEDULED_TOPIC){
                // These two topics carry JSON arrays, and each is posted on the bus as one whole
                // list.
                if(message?.payload != null){
                    val services = JSONObjectMapper.objectMapper.readValue(message.payload, object : TypeReference<List<OfferPJO>>() {})
                    bus.post(services)
                }
            }
            else if (topic == FINANCES_TOPIC){
                if (message?.payload != null) {
                    val finanzas = JSONObjectMapper.objectMapper.readValue(message.payload,
                        object : TypeReference<List<FinanzaPJO>>() {})
                    bus.post(finanzas)

                }
            }
            else if(OFFER_TOPIC == topic){
                val offer = JSONObjectMapper.objectMapper.readValue(message!!.payload,OfferPJO::class.java)
                val typeOffer = offer.type
                if(typeOffer == TypeAnswer.OF.toString()){
                    if (checkTypeOffer(offer)) {
                        if(checkAcceptService(offer)){
                            notificationNewService(mContext!!, offer)
                        }
                    }
                }else if (typeOffer == TypeAnswer.OFC.toString()){
                    if (offer.vehiculo == KeysManager.GetPlaca()){
                        notificationNewService(mContext!!, offer)
                    }else{
                        bus.post(offer)
                    }
                }else if(typeOffer == TypeAnswer.SSI.toString()){
                    bus.post(offer)
                }else if(typeOffer == TypeAnswer.SSACA.toString()){
                    bus.post(offer)
                }else if(typeOffer == TypeAnswer.SSCA.toString()){
                    bus.post(offer)
                }
            }else{
                // Every topic not matched above is read as an AnswerPJO; answer types missing from
                // the when below are silently ignored.
                val answer = JSONObjectMapper.objectMapper.readValue(
                    message?.payload,
                    AnswerPJO::class.java
                )
                val typeAnswer = answer.type
                when {
                    typeAnswer == TypeAnswer.LA.toString() -> {
                        bus.post(answer)
                        Log.d(TAG, "L:- LA")
                    }
                    typeAnswer == TypeAnswer.SA.toString() -> {
                        notificationNewService(mContext!!, answer)
                    }
                    typeAnswer == TypeAnswer.SRA.toString() -> {
                        // Records when the SRA answer arrived, updates the stored service type
                        // only when it changed, and fills the conductor id only if none is stored
                        // yet and the incoming one is non-empty.
                        KeysManager.SetSRA(Date().time)
                        if (answer.tipoServicioVehiculoId != null) {
                            if (KeysManager.GetTipoServicioId() != answer.tipoServicioVehiculoId)
                                KeysManager.SetTipoServicioId(answer.tipoServicioVehiculoId!!)
                        }
                        if(KeysManager.GetConductorId().isNullOrEmpty() && answer.conductorId != null) {
                            if (answer.conductorId!!.isNotEmpty())
                                KeysManager.SetConductorId(answer.conductorId!!)
                        }
                        bus.post(answer)
                    }
                    typeAnswer == TypeAnswer.SC.toString() -> bus.post(answer)
                    typeAnswer == TypeAnswer.IM.toString() -> bus.post(answer)
                    typeAnswer == TypeAnswer.VCR.toString() -> bus.post(answer)
                    // CS both wakes or notifies through notificationNewService and raises a
                    // visible system notification with the answer's message.
                    typeAnswer == TypeAnswer.CS.toString() -> {
                        notificationNewService(mContext!!, answer)
                        Utility.createNotification(mContext!!,
                            answer.message.toString(), false, Keys.NOTIFICATION_GLOBAL_ID)
                    }
                    typeAnswer == TypeAnswer.VP.toString() ->  bus.post(answer)

                    (typeAnswer == TypeAnswer.VD.toString()) ->  {
                        if (answer.message != null) {


                        // The comparison ignores case, so "OK" or "ok" produce nothing at all, not
                        // even a bus post; any other non-null message notifies and wakes.
                        if(answer.message?.toLowerCase() != "ok") {
                            Utility.createNotification(mContext!!,
                                answer.message.toString(),
                                false,
                                Keys.NOTIFICATION_GLOBAL_ID
                            )
                            notificationNewService(mContext!!, answer)
                        }
                    }
                    }
                    (typeAnswer == TypeAnswer.SAC.toString() || typeAnswer == TypeAnswer.SMA.toString()) ->
                    {
                        bus.post(answer)
                        // The service id is saved after subscribers have already received the
                        // answer.
                        KeysManager.SetServiceId(answer.serviceId!!)
                    }
                    typeAnswer == TypeAnswer.CCV.toString() -> bus.post(answer)
                    typeAnswer == TypeAnswer.UMCV.toString() -> notificationNewService(mContext!!, answer)
                    typeAnswer == TypeAnswer.UMRC.toString() -> bus.post(answer)
                    // Logout is acted on only when the IMEI in the answer matches this device.
                    typeAnswer == TypeAnswer.LOGOUT.toString() -> validateLogout(answer)
                }
            }
        }catch (e: Exception){
            Log.e(TAG, "${e.message} Arrived")
        }
    }


    override fun deliveryComplete(token: IMqttDeliveryToken?) {

    }


    /**
     * Another login with the same plate ends this session. The answer's message is replaced with
     * the shown text so that bus subscribers and the woken activity display the same explanation.
     */
    private fun validateLogout(answerPJO: AnswerPJO){
        try {
            if (answerPJO.imei == KeysManager.GetImei()) {
                val placa = KeysManager.GetPlaca()
                Utility.createNotification(mContext!!, "Sesion terminada otro conductor ingreso con la placa $placa", false, Keys.NOTIFICATION_GLOBAL_ID)
                answerPJO.message = "Sesion terminada otro conductor ingreso con la placa $placa"
                notificationNewService(mContext!!, answerPJO)

            }
        }catch (e:Exception) {
            Log.d(TAG, "L:- LOGOUT FAIL M - ${e.message}")
        }
    }


    // Wakes the app up with the payload when it is in the background, then posts it on the bus.
    private fun notificationNewService(context: Context, answerPJO: Any) {
        try {
            if(!Utility.isAppOnForeground(context)){
                val intent = Intent(context, MainActivity::class.java)
                // Only AnswerPJO and OfferPJO are attached as the wake-up extra; any other object
                // opens the activity with no payload.
                if (answerPJO is AnswerPJO)   intent.putExtra("soycoopebombas-app-wakeup", answerPJO)
                else if (answerPJO is OfferPJO) intent.putExtra("soycoopebombas-app-wakeup", answerPJO)
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                // MainActivity, so each call replaces the extras of the previous one.
                val pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                pi.send(0)
            }
        }
        catch (exception: Exception){
            Log.e(TAG, exception.message.toString())
        }
        // Posting happens after the try block, so subscribers get the object even when waking the
        // activity fails.
        bus.post(answerPJO)
    }

    // Type 1 is always accepted; types 3 and 4 only when they match the vehicle's service type.
    private fun checkTypeOffer(offer: OfferPJO): Boolean{
        // Any other type id, including null, yields false; an offer of type 3 while the vehicle is
        // stored as type 4 is also rejected.
        return if(offer.tipoServicioVehiculoId == 1){
            true
        }
        else if(offer.tipoServicioVehiculoId == 3){
            KeysManager.GetTipoServicioId() == offer.tipoServicioVehiculoId
        }
        else offer.tipoServicioVehiculoId == 4 && KeysManager.GetTipoServicioId() == offer.tipoServicioVehiculoId

    }

    /**
     * An offer is accepted only when the client is within radioBusqueda of the stored vehicle
     * position, the status is AVAILABLE and the plate is not excluded. With a radius of 2.0 and a
     * distance of 1.5, an available vehicle accepts unless its plate is listed. A null radius or
     * coordinate throws at !!, and the offer is rejected.
     */
    private fun checkAcceptService(offer: OfferPJO) : Boolean {
        var accept = false
        try {
            val placa = KeysManager.GetPlaca()
            val radio = offer.radioBusqueda!!
            val vlat1 = KeysManager.GetLatitud()!!
            val vlong1 = KeysManager.GetLongitud()!!
            val vlat2 = offer.latitudCliente!!
            val vlong2 = offer.longitudCliente!!
            val distance = GeoReferencia.distanceBetweenPoints(vlat1,vlong1, vlat2, vlong2)

            // Both comparisons use the units returned by GeoReferencia.distanceBetweenPoints;
            // `and` evaluates both sides.
            accept = (radio >= distance) and (MobileStatus.getStatus() == VehicleStatus.AVAILABLE)

            if (offer.vehiculosExcluidosParaOferta != null ){
                accept = !(offer.vehiculosExcluidosParaOferta!!.contains(placa)) and accept
            }

        }catch (ex : Exception){
            Log.e(TAG, "Offer not checked: ${ex.message}")
        }
        return accept
    }

    /**
     * Exceptions here, such as bad JSON or a null evento, propagate to messageArrived's catch.
     * Updates for another acopio are discarded before anything is built.
     */
    private fun emitUpdateShiftZone(message: MqttMessage?) {
        val data = JSONObjectMapper.objectMapper.readValue(message?.payload, MqttShiftZoneUpdateResult::class.java)
        if(data.acopioId != KeysManager.getAcopioId()) return
        val shiftZoneUpdate = ShiftZoneUpdate(data.evento!!,data.posicionTurno)
        // Uses the same MainActivity intent and request code as notificationNewService, so it
        // shares and overwrites that PendingIntent.
        if(!Utility.isAppOnForeground(this.mContext!!)){
            val intent = Intent(mContext, MainActivity::class.java)
            intent.putExtra("soycoopebombas-app-wakeup", shiftZoneUpdate)
            val pi = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            pi.send(0)
        }
        bus.post(shiftZoneUpdate)
    }

}
