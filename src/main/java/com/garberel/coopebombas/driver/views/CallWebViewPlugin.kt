/*
 * Registers CallWebViewFactory under the view type "webview" with the older Registrar API, so Dart
 * platform views of that type are backed by CallWebView instances.
 */
package com.garberel.coopebombas.driver.views

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.platform.PlatformViewRegistry

object CallWebViewPlugin {
    fun registerWith(registrar: PluginRegistry.Registrar) {
        val registry: PlatformViewRegistry = registrar.platformViewRegistry();
        val messenger:BinaryMessenger = registrar.messenger();
        registry.registerViewFactory("webview", CallWebViewFactory(messenger));
    }
}
