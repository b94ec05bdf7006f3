/*
 * Stand-in for the Flutter v1 embedding's io.flutter.app.FlutterActivity: an Activity with a
 * messenger, a registrar for each plug-in, and activity results handed to the plug-ins' listeners.
 * It runs no Dart and draws nothing.
 */
package io.flutter.app

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.platform.PlatformViewRegistry

open class FlutterActivity : Activity(), PluginRegistry {
    val messenger = BinaryMessenger()
    val platformViewRegistry by lazy { PlatformViewRegistry(this) }
    private val resultListeners = ArrayList<PluginRegistry.ActivityResultListener>()

    override fun registrarFor(pluginKey: String): PluginRegistry.Registrar = object : PluginRegistry.Registrar {
        override fun activity(): Activity = this@FlutterActivity
        override fun messenger(): BinaryMessenger = messenger
        override fun platformViewRegistry(): PlatformViewRegistry = platformViewRegistry
        override fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener): PluginRegistry.Registrar {
            resultListeners.add(listener)
            return this
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (listener in resultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
