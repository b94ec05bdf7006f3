/*
 * Publishes the vehicle's status, a version check and a finance list request over MQTT. Each
 * method fills a MessagePJO from KeysManager and MobileStatus and passes it to
 * MQTTUtils.publishAllMessage. The status and version messages pass null callbacks, so no caller
 * is told of their result. Failures go to the log or Crashlytics rather than to a printed stack
 * trace.
 */
package com.garberel.coopebombas.driver.mqtt

import android.os.Build
import android.util.Log
import com.garberel.coopebombas.driver.enums.MessageType
import com.garberel.coopebombas.driver.enums.TopicName
import com.garberel.coopebombas.driver.pojo.MessagePJO
import com.garberel.coopebombas.driver.utils.Crashlytics
import com.garberel.coopebombas.driver.utils.JSONObjectMapper
import com.garberel.coopebombas.driver.utils.KeysManager
import com.garberel.coopebombas.driver.utils.MobileStatus
import com.garberel.coopebombas.driver.utils.Utility

object MQTTStatusPublish {
    private const val TAG = "MQTTStatusPublish"

    fun reportStatus() {
        // The whole build sits inside the try, so unlike the service messages, a missing stored
        // position is caught and logged rather than thrown to the caller.
        try {
            val messagePJO = MessagePJO()
            messagePJO.setType(MessageType.VSR.toString())
            messagePJO.setVehicle(KeysManager.GetPlaca())
            messagePJO.setDriverCode(KeysManager.GetCodigoAcceso())
            messagePJO.setStatus(Utility.getStatus(KeysManager.GetStatus()))
            messagePJO.setPreviousStatus(Utility.getStatus(MobileStatus.getPreviousStatus().status))
            messagePJO.setSpeed(MobileStatus.speed)
            messagePJO.setHeading(MobileStatus.heading)
            messagePJO.setLatitude(KeysManager.GetLatitud()!!)
            messagePJO.setLongitude(KeysManager.GetLongitud()!!)

            // The service id, service status and request type are attached only while the mapped
            // status equals EN_SERVICIO_ASIGNADO; in any other status these fields stay unset.
            if (messagePJO.status == "EN_SERVICIO_ASIGNADO") {
                messagePJO.setServiceId(KeysManager.GetServiceId())
                messagePJO.setServiceStatus(KeysManager.GetServiceStatus())
                messagePJO.setRequestType(KeysManager.getServiceRequestType())
            }

            Log.d("Reportando status: ", ":: ${messagePJO.status} ::")
            Log.d("Status Message send: ", JSONObjectMapper.serialize(messagePJO).toString())
            MQTTUtils.publishAllMessage(
                messagePJO,
                TopicName.STATUS_TOPIC,
                null,
                null,
                1
            )

        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
            Crashlytics.log(TAG, e)
        }
    }

    fun versionValidate() {
        val messagePJO = MessagePJO()
        messagePJO.setType(MessageType.VD.toString())
        messagePJO.setVehicle(KeysManager.GetPlaca())
        messagePJO.setImei(KeysManager.GetImei())
        messagePJO.setDriverCode(KeysManager.GetCodigoAcceso())
        messagePJO.setVersion("6.9.6")
        messagePJO.setPlataformaId(1)
        // This has its own try so that a failure here still lets the version message be published,
        // just without the system field.
        try {
            messagePJO.setSistemaOperativo(Build.VERSION.SDK_INT.toString())
        } catch (e: Exception) {
            Crashlytics.log(TAG, e)
        }
        try {
            MQTTUtils.publishAllMessage(
                messagePJO,
                TopicName.VERSION_TOPIC,
                null,
                null,
                2
            )
        } catch (e: Exception) {
            Crashlytics.log(TAG, e)
        }
    }

    fun financesList(success: () -> Unit, error: () -> Unit) {
        try {
            val messagePJO = MessagePJO()
            // The message carries only the plate; no type is set.
            messagePJO.setVehicle(KeysManager.GetPlaca())
            MQTTUtils.publishAllMessage(messagePJO, TopicName.FINANCE_TOPIC, success, error, 5)

        } catch (e: Exception) {
            Log.e("MPublish.financesList", e.message.toString())
        }
    }

}
