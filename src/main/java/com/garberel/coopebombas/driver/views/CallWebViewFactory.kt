/*
 * Builds a new CallWebView for each platform view Dart creates, sharing one messenger and passing
 * the view id so each view gets its own channel.
 */
package com.garberel.coopebombas.driver.views

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Creation of webViews in flutter
 * */
class CallWebViewFactory(private val messenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE)  {
    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        return CallWebView(context, messenger,id)
    }

}
