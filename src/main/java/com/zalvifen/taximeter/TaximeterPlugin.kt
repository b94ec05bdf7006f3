/*
 * Receives taximeter commands from Dart on the "taximeter" method channel and passes each one to
 * TaximeterPluginDelegate. The delegate does the Android work: starting and binding the trip
 * service, stopping it, or reading a stored trip state. Unknown command names are answered with
 * notImplemented.
 */
package com.zalvifen.taximeter

import com.zalvifen.taximeter.helps.CommandName
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class TaximeterPlugin(private val delegate:TaximeterPluginDelegate): MethodChannel.MethodCallHandler{
    companion object {
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val messenger = registrar.messenger()
            val channel  = MethodChannel(messenger, "taximeter")
            // The delegate keeps the channel so it can push trip updates back to Dart. It is
            // registered for activity results because those updates arrive as results of a pending
            // intent.
            val instance = TaximeterPluginDelegate(registrar.activity(), channel)
            registrar.addActivityResultListener(instance)
            channel.setMethodCallHandler(TaximeterPlugin(instance))
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            CommandName.INIT_SERVICE.toString() -> {
                this.delegate.initService(call,result)
            }
            CommandName.FINISH_SERVICE.toString() -> {
                this.delegate.finalizeService(result)
            }
            CommandName.GET_TRIP_STATE.toString() -> {
                this.delegate.getTripByServiceId(call, result)
            }
            else -> {
                result.notImplemented()
            }
        }

    }
}
