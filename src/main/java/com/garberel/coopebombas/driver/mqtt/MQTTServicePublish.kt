/*
 * Builds and publishes the driver's outgoing MQTT messages about a service: its lifecycle
 * operations, answers to assignments and offers, chat text, requests for scheduled services, and
 * call notices. Each method fills a fresh message object, or the caller's OfferPJO, with a type
 * code, the vehicle plate from KeysManager and usually a service id. It then hands that object, a
 * topic and the caller's success and error callbacks to MQTTUtils.publishAllMessage. Most methods
 * only read KeysManager, while finishService and cancelService also write the local vehicle status
 * and the stored service id.
 */
package com.garberel.coopebombas.driver.mqtt

import android.util.Log
import com.garberel.coopebombas.driver.enums.CancelReason
import com.garberel.coopebombas.driver.enums.MessageType
import com.garberel.coopebombas.driver.enums.ServiceAcceptanceType
import com.garberel.coopebombas.driver.enums.ServiceAnswerType
import com.garberel.coopebombas.driver.enums.ServiceOperationType
import com.garberel.coopebombas.driver.enums.TopicName
import com.garberel.coopebombas.driver.enums.TypeAnswer
import com.garberel.coopebombas.driver.enums.VehicleStatus
import com.garberel.coopebombas.driver.pojo.ChatDTO
import com.garberel.coopebombas.driver.pojo.MessagePJO
import com.garberel.coopebombas.driver.pojo.OfferPJO
import com.garberel.coopebombas.driver.utils.JSONObjectMapper
import com.garberel.coopebombas.driver.utils.KeysManager
import com.garberel.coopebombas.driver.utils.MobileStatus

object MQTTServicePublish {

    //TAXISTA INICIA SERVICIO
    fun startService(serviceId: Long, success: () -> Unit, error: () -> Unit) {
        // Builds a start-operation message for the given service, stamped with the plate and the
        // current position stored in KeysManager.
        val messagePJO = MessagePJO()
        messagePJO.setType(MessageType.VSM.toString())
        messagePJO.setVehicle(KeysManager.GetPlaca())
        messagePJO.setServiceOperation(ServiceOperationType.INICIAR.toString())
        messagePJO.setServiceId(serviceId)
        // The !! here, and in the other position-stamped methods, sits outside the try block, so a
        // missing stored latitude or longitude throws a NullPointerException to the caller instead
        // of being printed.
        messagePJO.setLatitude(KeysManager.GetLatitud()!!)
        messagePJO.setLongitude(KeysManager.GetLongitud()!!)

        // An exception thrown by publishAllMessage is only printed, so the caller learns of a
        // failure only through the error callback, if MQTTUtils invokes it.
        try {
            MQTTUtils.publishAllMessage(
                messagePJO,
                TopicName.SERVICE_MANAGEMENT_TOPIC,
                success,
                error
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //TAXISTA FINALIZA SERVICIO
    fun finishService(
        serviceId: Long,
        serviceAmount: Long,
        recalculate: Boolean,
        valorTaximetro: Long,
        success: () -> Unit,
        error: () -> Unit
    ) {
        // Besides the finish operation, the message carries the recalculate flag as the taximeter
        // flag, plus the meter value and the service amount as separate fields.
        val messagePJO = MessagePJO()
        messagePJO.setType(MessageType.VSM.toString())
        messagePJO.setVehicle(KeysManager.GetPlaca())
        messagePJO.setServiceOperation(ServiceOperationType.FINALIZAR.toString())
        messagePJO.setServiceId(serviceId)
        messagePJO.setLatitude(KeysManager.GetLatitud()!!)
        messagePJO.setLongitude(KeysManager.GetLongitud()!!)
        messagePJO.setTaximetro(recalculate)
        messagePJO.setValorTaximetro(valorTaximetro)
        messagePJO.setValorServicio(serviceAmount)

        try {
            MQTTUtils.publishAllMessage(
                messagePJO,
                TopicName.SERVICE_MANAGEMENT_TOPIC,
                success,
                error
            )
            // The message is serialized again here only for the debug log; this copy is not what
            // gets sent.
            Log.d(
                MQTTCommand.tag,
                ":: PUB FINISH SERVICE ::\n${JSONObjectMapper.serialize(messagePJO)}"
            )
            // The vehicle is reset to available and the stored service id to 0 as soon as the
            // publish call returns without throwing. This does not wait for the success callback,
            // so local state is cleared even if the error callback fires later. If
            // publishAllMessage throws, both lines are skipped and the state stays as it was.
            MobileStatus.setStatus(VehicleStatus.AVAILABLE)
            KeysManager.SetServiceId(0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //TAXISTA POSTERGA SERVICIO
    fun postponeService(time: Int, serviceId: Long, success: () -> Unit, error: () -> Unit) {
        // Same shape as the start message plus the postpone time; it leaves the local status and
        // service id untouched.
        val messagePJO = MessagePJO()
        messagePJO.setType(MessageType.VSM.toString())
        messagePJO.setVehicle(KeysManager.GetPlaca())
        messagePJO.setServiceOperation(ServiceOperationType.POSPONER.toString())
        messagePJO.setServiceId(serviceId)
        messagePJO.setLatitude(KeysManager.GetLatitud()!!)
        messagePJO.setLongitude(KeysManager.GetLongitud()!!)
        messagePJO.setServicePostponeTime(time)

        try {
            MQTTUtils.publishAllMessage(
                messagePJO,
                TopicName.SERVICE_MANAGEMENT_TOPIC,
                success,
                error
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //TAXISTA CANCELA SERVICIO
    fun cancelService(
        reason: CancelReason,
        serviceId: Long,
        success: () -> Unit,
        error: () -> Unit
    ) {
        val messagePJO = MessagePJO()
        messagePJO.setType(MessageType.VSM.toString())
        messagePJO.setVehicle(KeysManager.GetPlaca())
        messagePJO.setServiceOperation(ServiceOperationType.CANCELAR.toString())
        messagePJO.setServiceId(serviceId)
        messagePJO.setLatitude(KeysManager.GetLatitud()!!)
        messagePJO.setLongitude(KeysManager.GetLongitud()!!)
        // Sends the reason's own text, not the enum constant's name.
        messagePJO.setServiceCancelReason(reason.reason)

        try {
            MQTTUtils.publishAllMessage(
                messagePJO,
                TopicName.SERVICE_MANAGEMENT_TOPIC,
                success,
                error
            )
            // As in finishService, the vehicle goes back to available and the stored service id to
            // 0 after any publish call that did not throw.
            MobileStatus.setStatus(VehicleStatus.AVAILABLE)
            KeysManager.SetServiceId(0)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    fun acceptService(serviceId: Long, success: () -> Unit, error: () -> Unit) {
        // Answers an assignment on the assignment topic. Unlike the operation messages it carries
        // no position, so it does not depend on a stored location.
        val messagePJO = MessagePJO()
        messagePJO.setType(MessageType.VSAA.toString())
        messagePJO.setVehicle(KeysManager.GetPlaca())
        messagePJO.setServiceId(serviceId)
        messagePJO.setServiceAssignmentAnswer(ServiceAnswerType.ACEPTADO.toString())
        messagePJO.setServiceAcceptanceType(ServiceAcceptanceType.ASIGNACION.toString())

        try {
            MQTTUtils.publishAllMessage(
                messagePJO,
                TopicName.SERVICE_ASIGNMENT_TOPIC,
                success,
                error
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //TAXISTA ACEPTA OFERTA
    fun acceptOffer(offerPJO: OfferPJO, success: () -> Unit, error: () -> Unit) {
        // Mutates the caller's offer object in place: the type is overwritten, and the acceptance
        // position falls back to 0.0 when no location is stored, so this method does not throw on
        // a missing position.
        offerPJO.type = TypeAnswer.OFA.toString()
        offerPJO.vehiculo = KeysManager.GetPlaca()
        offerPJO.longitudAceptacion = KeysManager.GetLongitud() ?: 0.0f
        offerPJO.latitudAceptacion = KeysManager.GetLatitud() ?: 0.0f

        try {
            MQTTUtils.publishAllMessage(offerPJO, TopicName.OFFER_TOPIC, success, error)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun acceptOfferProgrammed(offerPJO: OfferPJO, success: () -> Unit, error: () -> Unit) {
        // Unlike acceptOffer, this leaves the type as the caller set it and sends the offer to the
        // scheduled topic.
        offerPJO.vehiculo = KeysManager.GetPlaca()
        offerPJO.longitudAceptacion = KeysManager.GetLongitud() ?: 0.0f
        offerPJO.latitudAceptacion = KeysManager.GetLatitud() ?: 0.0f

        try {
            MQTTUtils.publishAllMessage(offerPJO, TopicName.SCHEDULED_TOPIC, success, error)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //TAXISTA RECHAZA SERVICIO
    fun rejectService(serviceId: Long, success: () -> Unit, error: () -> Unit) {
        // Same message as acceptService, but with the rejected answer.
        val messagePJO = MessagePJO()
        messagePJO.setType(MessageType.VSAA.toString())
        messagePJO.setVehicle(KeysManager.GetPlaca())
        messagePJO.setServiceId(serviceId)
        messagePJO.setServiceAssignmentAnswer(ServiceAnswerType.RECHAZADO.toString())
        messagePJO.setServiceAcceptanceType(ServiceAcceptanceType.ASIGNACION.toString())

        try {
            MQTTUtils.publishAllMessage(
                messagePJO,
                TopicName.SERVICE_ASIGNMENT_TOPIC,
                success,
                error
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun rejectServiceByTime(serviceId: Long, success: () -> Unit, error: () -> Unit) {
        // Differs from rejectService only in the timeout answer value and in passing 1 as the
        // fifth argument of publishAllMessage.
        val messagePJO = MessagePJO()
        messagePJO.setType(MessageType.VSAA.toString())
        messagePJO.setVehicle(KeysManager.GetPlaca())
        messagePJO.setServiceId(serviceId)
        messagePJO.setServiceAssignmentAnswer(ServiceAnswerType.RECHAZADO_POR_TIEMPO.toString())
        messagePJO.setServiceAcceptanceType(ServiceAcceptanceType.ASIGNACION.toString())

        try {
            MQTTUtils.publishAllMessage(
                messagePJO,
                TopicName.SERVICE_ASIGNMENT_TOPIC,
                success,
                error,
                1
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendMessage(serviceId: Long, message: String, success: () -> Unit, error: () -> Unit) {
        // Chat text goes in a ChatDTO rather than a MessagePJO, tagged with the plate and service
        // id; an empty message is sent unchanged.
        val chatDTO = ChatDTO()
        chatDTO.vehicle = KeysManager.GetPlaca()
        chatDTO.message = message
        chatDTO.serviceId = serviceId

        try {
            MQTTUtils.publishAllMessage(chatDTO, TopicName.CHAT_TOPIC, success, error, 4)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //TAXISTA SOLICITAR SERVICIOS PROGRAMADOS DISPONIBLES
    fun scheduledServices(success: () -> Unit, error: () -> Unit) {
        // Reuses OfferPJO as a request envelope carrying only the type and plate; any reply is not
        // handled in this method.
        val scheduledService = OfferPJO()
        scheduledService.type = MessageType.SSRQ.toString()
        scheduledService.vehiculo = KeysManager.GetPlaca()

        try {
            MQTTUtils.publishAllMessage(scheduledService, TopicName.SCHEDULED_TOPIC, success, error, 5)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    fun sendMessageService(serviceId: Long, success: () -> Unit, error: () -> Unit) {
        // Publishes on the near topic with only the type, plate and service id.
        val messagePJO = MessagePJO()
        messagePJO.setType(MessageType.VN.toString())
        messagePJO.setVehicle(KeysManager.GetPlaca())
        messagePJO.setServiceId(serviceId)
        try {
            MQTTUtils.publishAllMessage(messagePJO, TopicName.NEAR_TOPIC, success, error, 5)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    fun callServiceUser(serviceId: Long, success: () -> Unit, error: () -> Unit) {
        // callServiceUser and callRejectServiceUser build the same message and differ only in the
        // status string, CALL or REJECTEDCALL.
        val messagePJO = MessagePJO()
        messagePJO.setType(MessageType.VCUM.toString())
        messagePJO.setVehicle(KeysManager.GetPlaca())
        messagePJO.setServiceId(serviceId)
        messagePJO.setStatus("CALL")
        try {
            MQTTUtils.publishAllMessage(messagePJO, TopicName.CALL_TOPIC, success, error, 5)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    fun callRejectServiceUser(serviceId: Long, success: () -> Unit, error: () -> Unit) {
        val messagePJO = MessagePJO()
        messagePJO.setType(MessageType.VCUM.toString())
        messagePJO.setVehicle(KeysManager.GetPlaca())
        messagePJO.setServiceId(serviceId)
        messagePJO.setStatus("REJECTEDCALL")
        try {
            MQTTUtils.publishAllMessage(messagePJO, TopicName.CALL_TOPIC, success, error, 5)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
