/*
 * Creates the platform view webview with id 3 before each test. It then drives the view through
 * channel webview3 as Dart would, and through the shadowed WebView as a page would.
 */
package com.garberel.coopebombas.driver

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The platform view "webview" that Dart creates, on its channel webview<id>. */
@RunWith(RobolectricTestRunner::class)
class WebViewTest : AppTestBase() {

    @Before
    fun createView() {
        device.createView("webview", 3)
    }

    @Test
    fun loadsThePageAndHandsItsDialogsToDart() {
        // loadUrl answers an empty string and loads the URL into view 3.
        assertEquals("", device.call("loadUrl", "https://pagos.example/checkout", "webview3"))
        assertEquals("https://pagos.example/checkout", shadowOf(device.views[3]!!.getView() as WebView).lastLoadedUrl)
        // A page alert reaches Dart as method alert with its text. resultDialog then settles the
        // dialog, true confirming and false cancelling, as the printed lines record.
        device.pageDialog(3, "alert", "Pago recibido")
        assertEquals("", device.call("resultDialog", true, "webview3"))
        device.pageDialog(3, "confirm", "Confirmar pago?")
        assertEquals("", device.call("resultDialog", false, "webview3"))
        assertEquals(listOf("alert" to "Pago recibido", "confirm" to "Confirmar pago?"),
            device.nativeCalls.filter { it.channel == "webview3" }.map { it.method to it.arguments })
        assertEquals(listOf("page alert confirmed", "page confirm cancelled"), printed.filter { it.startsWith("page ") })
    }

    @Test
    fun aLinkOpensItsOwnPageAndFilePagesReachNothingElse() {
        device.call("loadUrl", "https://pagos.example/checkout", "webview3")
        val webView = device.views[3]!!.getView() as WebView
        // A link the page follows is loaded into the same WebView.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://pagos.example/recibo")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertEquals("https://pagos.example/recibo", shadowOf(webView).lastLoadedUrl)
        // File pages may reach neither other file URLs nor other origins.
        assertFalse(webView.settings.allowFileAccessFromFileURLs || webView.settings.allowUniversalAccessFromFileURLs)
    }

    @Test
    fun onlyThePagesOwnOriginIsGrantedPermissions() {
        // Permissions go only to the loaded page's exact origin, port included. The same host
        // without 8443 and another host on 8443 are both refused.
        device.call("loadUrl", "https://pagos.example:8443/checkout", "webview3")
        assertEquals(listOf(true, false, false), listOf("https://pagos.example:8443", "https://pagos.example", "https://otro.example:8443")
            .map { device.pagePermission(3, it) })
    }
}
