/*
 * Turns Flutter method-channel calls from the driver app into MQTT publishes through
 * MQTTServicePublish or MQTTStatusPublish. Each handler checks that the expected arguments are
 * present and reads them, widening Int ids to Long. It then passes a success callback and a
 * failure callback to the publish call. Every normal return path answers the Flutter caller with
 * "ok", whether the arguments were missing or which callback later runs. Most callbacks only log.
 * startService, finishService and cancelService also write service state through KeysManager.
 */
package com.garberel.coopebombas.driver.mqtt

import android.util.Log
import com.garberel.coopebombas.driver.enums.CancelReason
import com.garberel.coopebombas.driver.enums.ServiceStatus
import com.garberel.coopebombas.driver.pojo.OfferPJO
import com.garberel.coopebombas.driver.utils.JSONObjectMapper
import com.garberel.coopebombas.driver.utils.KeysManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * A singleton with no mutable state of its own. Handlers can be called in any order, and shared
 * state lives only in KeysManager.
 */
object MQTTCommand {

    /**
     * Log tag used by every success and failure callback below, so publish outcomes can be
     * filtered together in logcat.
     */
    val tag = "MQTTCommand"

    /**
     * Publishes acceptance of the service given by serviceId. The id is read as an Int from the
     * channel and widened to Long for the publish API.
     */
    fun acceptService(methodCall: MethodCall, result: MethodChannel.Result){
        if (methodCall.hasArgument("serviceId")) {
            val serviceId = methodCall.argument<Int>("serviceId")?.toLong()
            // If the key is present but its value is null, nothing is published and the caller
            // still gets "ok".
            if (serviceId != null) {
                MQTTServicePublish.acceptService(
                    serviceId,
                    {
                        Log.d(tag, "ACCEPTSERVICE send with succes")
                    }
                ) {
                    Log.d(tag, "ACCEPTSERVICE don't send with succes")
                }
            }
            result.success("ok")
        } else {
            result.success("ok")
        }
    }

    fun acceptOffer(methodCall: MethodCall, result: MethodChannel.Result){
        if(methodCall.hasArgument("offer")) {
            // The offer arrives as a generic channel structure such as a map. Writing it to JSON
            // and reading it back maps those entries onto OfferPJO fields with the shared mapper.
            val mapper = JSONObjectMapper.objectMapper
            val strJson = mapper.writeValueAsString(methodCall.argument<Any>("offer"))
            val offer = mapper.readValue(strJson, OfferPJO::class.java)
            // A null offer value is written as the JSON text "null", and Jackson reads that back
            // as null. In that case the publish is skipped but "ok" is still returned.
            if (offer != null) {
                MQTTServicePublish.acceptOffer (
                    offer,
                    {
                        Log.d(tag, "ACCEPTOFFER send with succes")
                    }
                ) {
                    Log.d(tag, "ACCEPTOFFER don't send with succes")
                }
            }
            result.success("ok")
        } else {
            result.success("ok")
        }
    }

    /**
     * Uses the same JSON round trip as acceptOffer but calls the programmed-offer publish. Its log
     * lines reuse the ACCEPTOFFER text, so the two paths look the same in logs.
     */
    fun acceptOfferProgrammed(methodCall: MethodCall, result: MethodChannel.Result){
        if(methodCall.hasArgument("offer")) {
            val mapper = JSONObjectMapper.objectMapper
            val strJson = mapper.writeValueAsString(methodCall.argument<Any>("offer"))
            val offer = mapper.readValue(strJson, OfferPJO::class.java)
            if (offer != null) {
                MQTTServicePublish.acceptOfferProgrammed (
                    offer,
                    {
                        Log.d(tag, "ACCEPTOFFER send with succes")
                    }
                ) {
                    Log.d(tag, "ACCEPTOFFER don't send with succes")
                }
            }
            result.success("ok")
        } else {
            result.success("ok")
        }
    }

    fun startService(methodCall: MethodCall, result: MethodChannel.Result){
        if (methodCall.hasArgument("serviceId")) {
            val serviceId = methodCall.argument<Int>("serviceId")?.toLong()
            if (serviceId != null) {
                MQTTServicePublish.startService(
                    serviceId,
                    {
                        // Only a successful publish stores the status INICIADO as its enum name.
                        // On failure the stored status is left as it was.
                        KeysManager.SetServiceStatus(ServiceStatus.INICIADO.toString())
                    }
                ) {
                    Log.d(tag, "STARTSERVICE don't send with succes")
                }
            }
            result.success("ok")
        } else {
            result.success("ok")
        }
    }

    fun finishService(methodCall: MethodCall, result: MethodChannel.Result){
        if(methodCall.hasArgument("serviceId")){
            val serviceId = methodCall.argument<Int>("serviceId")?.toLong()
            // Optional arguments fall back to defaults: amount 0, recalculate false, distance 0.
            // For example, a call with only serviceId=7 publishes (7, 0, false, 0).
            val serviceAmount = methodCall.argument<Int>("serviceAmount")?.toLong() ?: 0L
            val recalculate = methodCall.argument<Boolean>("recalculate") ?: false
            val distance =  methodCall.argument<Int>("distance")?.toLong() ?: 0L

            if (serviceId != null) {
                MQTTServicePublish.finishService(serviceId,  serviceAmount, recalculate, distance,
                    {
                        Log.d(tag, "FINISHSERVICE send with succes")
                        // After a successful finish, the stored finalize id is cleared to 0 and
                        // the status is reset to SIN_INICIAR. This readies the stored state for a
                        // new service.
                        KeysManager.SetServiceIdFinalize(0)
                        KeysManager.SetServiceStatus(ServiceStatus.SIN_INICIAR.toString())
                    }
                ) {
                    Log.d(tag, "FINISHSERVICE don't send with succes")
                    // On failure, the id of the service whose finish was not published is stored,
                    // and the status is left unchanged.
                    KeysManager.SetServiceIdFinalize(serviceId)
                }
            }
            result.success("ok")
        } else {
            result.success("ok")
        }
    }

    fun postponeService(methodCall: MethodCall, result: MethodChannel.Result){
        // Both keys must be present. If either is absent, the handler replies "ok" at once without
        // publishing.
        if(!methodCall.hasArgument("serviceId") || !methodCall.hasArgument("time")){
            result.success("ok")
            return
        }
        val serviceId = methodCall.argument<Int>("serviceId")?.toLong()
        val time = methodCall.argument<Int>("time")
        if(serviceId != null && time != null) {
            // The publish call takes time before serviceId, which is the reverse of the order the
            // arguments are read here.
            MQTTServicePublish.postponeService(
                time,
                serviceId,
                {
                    Log.d(tag, "POSTPONESERVICE send with succes")
                }
            ) {
                Log.d(tag, "POSTPONESERVICE don't send with succes")
            }
        }
        result.success("ok")
    }

    fun cancelService(methodCall: MethodCall, result: MethodChannel.Result){
        if (methodCall.hasArgument("serviceId")) {
            val serviceId = methodCall.argument<Int>("serviceId")?.toLong()
            if (serviceId != null) {
                // The cancel reason is fixed to BREAKING_RULES, whatever the Flutter side
                // intended.
                MQTTServicePublish.cancelService(
                    CancelReason.BREAKING_RULES,
                    serviceId,
                    {
                        Log.d(tag, "CANCELSERVICE send with succes")
                    }
                ) {
                    Log.d(tag, "CANCELSERVICE don't send with succes")
                }
            }  else {
                // Only when the serviceId key exists but holds null is the stored service id reset
                // to 0, and no publish is made. An absent key leaves the stored id untouched.
                KeysManager.SetServiceId(0)
            }
            result.success("ok")
        } else {
            result.success("ok")
        }
    }

    fun rejectService(methodCall: MethodCall, result: MethodChannel.Result){
        if(methodCall.hasArgument("serviceId")){
            val serviceId = methodCall.argument<Int>("serviceId")?.toLong()
            if (serviceId != null) {
                MQTTServicePublish.rejectService(
                    serviceId,
                    {
                        Log.d(tag, "REJECTSERVICE send with succes")
                    }
                ) {
                    Log.d(tag, "REJECTSERVICE don't send with succes")
                }
            }
            result.success("ok")
        } else {
            result.success("ok")
        }
    }

    /**
     * Same flow as rejectService, but it publishes the time-based rejection variant.
     */
    fun rejectServiceByTime(methodCall: MethodCall, result: MethodChannel.Result){
        if(methodCall.hasArgument("serviceId")){
            val serviceId = methodCall.argument<Int>("serviceId")?.toLong()
            if (serviceId != null) {
                MQTTServicePublish.rejectServiceByTime(
                    serviceId,
                    {
                        Log.d(tag, "REJECTSERVICEBYTIME send with succes")
                    }
                ) {
                    Log.d(tag, "REJECTSERVICEBYTIME don't send with succes")
                }
            }
            result.success("ok")
        } else {
            result.success("ok")
        }
    }

    fun sendMessage(methodCall: MethodCall, result: MethodChannel.Result){
        if(!methodCall.hasArgument("serviceId") || !methodCall.hasArgument("message")){
            result.success("ok")
            return
        }
        val serviceId = methodCall.argument<Int>("serviceId")?.toLong()
        // The message is read as nullable, so a present key holding null skips the publish like a
        // missing id does.
        val message = methodCall.argument<String?>("message")
        if(serviceId != null && message != null) {
            MQTTServicePublish.sendMessage(
                serviceId,
                message,
                {
                    Log.d(tag, "MESSAGE send with succes")
                }
            ) {
                Log.d(tag, "MESSAGE don't send with succes")
            }
        }
        result.success("ok")
    }

    /**
     * Forwards only the service id to sendMessageService. No message text is taken from the call.
     */
    fun sendMessageNear(methodCall: MethodCall, result: MethodChannel.Result){
        if(!methodCall.hasArgument("serviceId")){
            result.success("ok")
            return
        }
        val serviceId = methodCall.argument<Int>("serviceId")?.toLong()
        if(serviceId != null) {
            MQTTServicePublish.sendMessageService(
                serviceId,
                {
                    Log.d(tag, "SENDMESSAGESERVICE send with succes")
                }
            ) {
                Log.d(tag, "SENDMESSAGESERVICE don't send with succes")
            }
        }
        result.success("ok")
    }

    /**
     * Publishes a call-user request for the service. Only the serviceId argument is read.
     */
    fun callServiceUser(methodCall: MethodCall, result: MethodChannel.Result){
        if(!methodCall.hasArgument("serviceId")){
            result.success("ok")
            return
        }
        val serviceId = methodCall.argument<Int>("serviceId")?.toLong()
        if(serviceId != null) {
            MQTTServicePublish.callServiceUser(
                serviceId,
                {
                    Log.d(tag, "CALLSERVICEUSER send with succes")
                }
            ) {
                Log.d(tag, "CALLSERVICEUSER don't send with succes")
            }
        }
        result.success("ok")
    }

    /**
     * Same argument handling as callServiceUser, routed to the reject variant of the publish.
     */
    fun callRejectServiceUser(methodCall: MethodCall, result: MethodChannel.Result){
        if(!methodCall.hasArgument("serviceId")){
            result.success("ok")
            return
        }
        val serviceId = methodCall.argument<Int>("serviceId")?.toLong()
        if(serviceId != null) {
            MQTTServicePublish.callRejectServiceUser(
                serviceId,
                {
                    Log.d(tag, "CALLREJECTSERVICEUSER send with succes")
                }
            ) {
                Log.d(tag, "CALLREJECTSERVICEUSER don't send with succes")
            }
        }
        result.success("ok")
    }

    /**
     * Takes no arguments and goes through MQTTStatusPublish rather than MQTTServicePublish. The
     * reply is "ok" no matter which callback fires.
     */
    fun financesList(result: MethodChannel.Result){
        MQTTStatusPublish.financesList(
            {
                Log.d(tag, "FINANCELIST send with succes")
            }
        ) {
            Log.d(tag, "FINANCELIST *don't send with succes")
        }
        result.success("ok")
    }

    /**
     * Requests scheduled services without arguments. Both outcomes are only logged, and the caller
     * gets "ok".
     */
    fun scheduledServices(result: MethodChannel.Result){
        MQTTServicePublish.scheduledServices(
            {
                Log.d(tag, "SCHEDULED send with succes")
            }
        ) {
            Log.d(tag, "SCHEDULED don't send with succes")
        }
        result.success("ok")
    }
}
