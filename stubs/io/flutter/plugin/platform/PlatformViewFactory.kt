/* Stand-in for the Flutter engine's PlatformViewFactory. */
package io.flutter.plugin.platform

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec

/**
 * Takes only a StandardMessageCodec in this stub, unlike Flutter, which accepts any MessageCodec
 * or null.
 */
abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec) {
    abstract fun create(context: Context, id: Int, args: Any?): PlatformView
}
