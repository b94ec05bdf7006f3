/*
 * Stand-in for the Flutter engine's PlatformViewRegistry: holds the factories, and creates a view
 * when Dart's side asks for one, as the engine does for a platform-view widget.
 */
package io.flutter.plugin.platform

import android.content.Context

class PlatformViewRegistry(private val context: Context) {
    private val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.put(viewTypeId, factory) == null

    fun createView(viewTypeId: String, id: Int, args: Any?): PlatformView? =
        factories[viewTypeId]?.create(context, id, args)
}
