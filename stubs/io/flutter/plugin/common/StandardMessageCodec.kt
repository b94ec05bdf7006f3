/* Stand-in for the Flutter engine's StandardMessageCodec: arguments pass as objects in this process. */
package io.flutter.plugin.common

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
