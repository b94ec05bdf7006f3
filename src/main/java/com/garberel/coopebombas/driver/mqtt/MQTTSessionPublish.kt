/*
 * Publishes the driver's session start and end messages through MQTTUtils.publishAllMessage,
 * printing any exception. Both methods take the plate and driver code from the caller rather than
 * from KeysManager. Login also sends the IMEI and goes to the ping topic with a fifth argument of
 * 10, while logout uses the session topic.
 */
package com.garberel.coopebombas.driver.mqtt

import com.garberel.coopebombas.driver.enums.MessageType
import com.garberel.coopebombas.driver.enums.TopicName
import com.garberel.coopebombas.driver.pojo.MessagePJO

object MQTTSessionPublish {

    fun login(code: String, plate: String, imei: String, success: () -> Unit, error: () -> Unit) {
        val messagePJO = MessagePJO()
        messagePJO.setType(MessageType.VP.toString())
        messagePJO.setVehicle(plate)
        messagePJO.setDriverCode(code)
        messagePJO.setImei(imei)
        try {
            MQTTUtils.publishAllMessage(messagePJO, TopicName.PING_TOPIC, success, error, 10)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun logout(code: String, plate: String, success: () -> Unit, error: () -> Unit) {
        val messagePJO = MessagePJO()
        messagePJO.setType(MessageType.VLO.toString())
        messagePJO.setVehicle(plate)
        messagePJO.setDriverCode(code)
        try {
            MQTTUtils.publishAllMessage(messagePJO, TopicName.SESSION_TOPIC, success, error)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
