/*
 * Stand-in for the Flutter engine's BinaryMessenger (the engine is not served by any registry).
 * It joins the two sides in one process: native registers channel handlers and invokes Dart, and
 * whoever plays Dart (the example, the tests) calls native and listens to what native invokes.
 */
package io.flutter.plugin.common

open class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Dart's side: gets each call native makes, as channel, method and arguments. */
    var dartListener: (channel: String, method: String, arguments: Any?) -> Unit = { _, _, _ -> }

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, method: String, arguments: Any?) = dartListener(channel, method, arguments)

    /** Dart's side: sends a method call on a channel; an unknown channel answers notImplemented. */
    fun callNative(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }
}
