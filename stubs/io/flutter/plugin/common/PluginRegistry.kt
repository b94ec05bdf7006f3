/* Stand-in for the Flutter v1 embedding's PluginRegistry: only the members this app calls. */
package io.flutter.plugin.common

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.platform.PlatformViewRegistry

interface PluginRegistry {
    fun registrarFor(pluginKey: String): Registrar

    interface Registrar {
        fun activity(): Activity
        fun messenger(): BinaryMessenger
        fun platformViewRegistry(): PlatformViewRegistry
        fun addActivityResultListener(listener: ActivityResultListener): Registrar
    }

    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
