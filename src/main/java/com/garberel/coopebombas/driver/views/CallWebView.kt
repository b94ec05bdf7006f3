/*
 * Hosts an Android WebView inside a Flutter layout as a platform view and links it to Dart over a
 * method channel named "webview" plus the view id. Dart drives it by sending a URL to load or the
 * answer to a pending JavaScript dialog. Alert and confirm dialogs go the other way: they are sent
 * to Dart as messages, and their JsResult is kept in currentRequest until the answer arrives.
 * Permission requests from the page are granted only when they come from the scheme, host and port
 * of the page now loaded.
 */
package com.garberel.coopebombas.driver.views

import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garberel.coopebombas.driver.enums.WebViewEnum
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.platform.PlatformView

class CallWebView(context: Context, messenger: BinaryMessenger, id: Int): PlatformView, MethodCallHandler  {
    private val webView: WebView = WebView(context)
    private val methodChannel:MethodChannel;
    /**
     * Holds the JsResult of the most recent alert or confirm sent to Dart; a newer dialog replaces
     * it, and responseJsDialog settles whichever one is stored.
     */
    private var currentRequest: JsResult? = null

    init {
        webView.settings.javaScriptEnabled = true;
        webView.settings.setAllowFileAccessFromFileURLs(false);
        webView.settings.setAllowUniversalAccessFromFileURLs(false);
        webView.settings.domStorageEnabled = true;
        webView.settings.setLoadWithOverviewMode(true);
        webView.settings.useWideViewPort = true;
        webView.settings.mediaPlaybackRequiresUserGesture = false;
        webView.clearCache(true);


        // el channel para comunicarse entre flutter
        this.methodChannel = MethodChannel(messenger, "webview$id" )
        methodChannel.setMethodCallHandler(this)

       // esto es el general client
        webView.webViewClient = object : WebViewClient() {
            // Every navigation is loaded into this same view, and returning true keeps the system
            // from handling the URL elsewhere.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                if (view != null && request != null) {
                    view.loadUrl(request.url.toString())
                }
                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(view: WebView?, url: String?,  message: String?, result: JsResult?): Boolean {
                this@CallWebView.methodChannel.invokeMethod(WebViewEnum.ALERT_METHOD.toString(),message.toString())
                this@CallWebView.currentRequest = result
                // Returning true tells the WebView the dialog is handled here, so no native dialog
                // appears and the page waits until the stored result is confirmed or cancelled.
                return true
            }
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                this@CallWebView.methodChannel.invokeMethod(WebViewEnum.CONFIRM_METHOD.toString(), message.toString())
                this@CallWebView.currentRequest = result
                return true
            }
            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                val origin = request.origin
                if (origin != null && this@CallWebView.isLoadedOrigin(origin)) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }
        }

    }
    private fun isLoadedOrigin(origin: Uri): Boolean {
        val current = Uri.parse(webView.url ?: return false)
        return current.scheme != null && current.scheme == origin.scheme &&
                current.host == origin.host && current.port == origin.port
    }

    override fun getView(): View {
        return webView
    }

    override fun dispose() {
        // The handler is detached first so no later Dart call reaches a destroyed WebView.
        methodChannel.setMethodCallHandler(null)
        webView.clearCache(true);
        webView.destroy();
    }

    private fun responseJsDialog(methodCall: MethodCall, result: Result){
        // A missing or null argument counts as true, so the dialog is confirmed by default.
        val response = methodCall.arguments as Boolean? ?: true
        if(response) this.currentRequest?.confirm() else this.currentRequest?.cancel()
        result.success("")
    }

    override fun onMethodCall(methodCall: MethodCall, result: Result) {
        if (methodCall.method == WebViewEnum.LOAD_URL.toString()) {
            loadUrl( methodCall,  result)
        }else if(methodCall.method == WebViewEnum.RESULT_DIALOG.toString()) {
            responseJsDialog(methodCall,result)
        }
        else {
            result.notImplemented()
        }
    }

    private fun loadUrl(methodCall: MethodCall, result: Result) {
        // The argument must be a non-null String, or the cast throws.
        var url: String = methodCall.arguments as String
        println("Llego ************************** Test")
        webView.loadUrl(url)
        result.success("")
    }

}
