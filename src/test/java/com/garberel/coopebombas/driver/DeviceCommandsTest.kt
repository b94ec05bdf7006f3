/*
 * Calls Dart's commands on the "driver" channel one by one and checks what each returns, the
 * screens and intents it opens, and the calls native makes back to Dart. Opened screens appear in
 * printed as "activity: " lines. Results that come later, such as the network test and the
 * refreshed app list, are read from device.nativeCalls after waiting for them.
 */
package com.garberel.coopebombas.driver

import android.Manifest
import android.content.Context
import android.os.Vibrator
import com.garberel.coopebombas.driver.utils.KeysManager
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

/** Dart's device commands on channel "driver". */
@RunWith(RobolectricTestRunner::class)
class DeviceCommandsTest : AppTestBase() {

    /**
     * The opened screens in order, with the "activity: " prefix cut off.
     */
    private val activities get() = printed.filter { it.startsWith("activity: ") }.map { it.removePrefix("activity: ") }

    @Test
    fun identityAndStoredValues() {
        assertEquals("9774D56D682E549C", device.call("get-imei"))
        // Values set through KeysManager come back unchanged through the matching commands.
        KeysManager.SetConductorId("c-9")
        KeysManager.SetTipoServicioId(3)
        assertEquals("c-9", device.call("driver-id"))
        assertEquals(3, device.call("vehicle-service-id"))
        assertEquals(false, device.call("check-gms-sevices"))
        // init-boot answers ok and stores the flag that BootTest reads on boot.
        assertEquals("ok", device.call("init-boot", mapOf("value" to true)))
        assertEquals(true, KeysManager.GetInitBoot())
    }

    @Test
    fun deviceInfoAndNetworkStatus() {
        // Sizes come back in GB with one decimal; RAM usage 2.5 of 4.0 is 62.5%, sent as 63, and
        // storage usage 43.7 of 64.0 is sent as 68.
        assertEquals("""{"ramInfo":{"available":1.5,"total":4.0,"usage":2.5,"usagePercent":63,"availableSuffix":"GB","usageSuffix":"GB","totalSuffix":"GB","low":false},""" +
            """"storageInfo":{"freeSpace":20.3,"totalSpace":64.0,"usage":43.7,"usagePercent":68,"usageSuffix":"GB","freeSuffix":"GB","totalSuffix":"GB"}}""",
            device.call("get-device-info"))
        // With no change made, the network reports mobile data only.
        assertEquals("""{"type":"NETWORK_PROVIDER","statusWifi":false,"statusGPS":false,"statusMobile":true,"statusOptimization":false,"speed":null}""",
            device.call("network-status"))
    }

    @Test
    fun lastLocationWithAFixAndWithoutPermission() {
        device.location(4.6097, -74.0817)
        assertEquals("""{"latitude":4.6097,"longitude":-74.0817,"fakeProvider":false}""", device.call("last-location"))
        shadowOf(device.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Without location permission the answer is the empty LocationDTO, not an error.
        assertEquals("""{"latitude":null,"longitude":null,"fakeProvider":false}""", device.call("last-location"))
    }

    @Test
    fun fakeGpsAppsAndAutoClickersAreListedAndComingBackSendsTheFreshList() {
        device.installApp("com.example.mockmaps", "Mock Location Pro", arrayOf("android.permission.ACCESS_MOCK_LOCATION"), flags = 1)
        device.installApp("com.example.walker", "Paseos", arrayOf("android.permission.ACCESS_MOCK_LOCATION"))
        device.installApp("com.example.fakegps2", "GPS Joystick", emptyArray())
        device.installApp("com.example.swiper", "Swipe Helper", emptyArray(), accessibilityCapabilities = 35)
        // Pulls every "id" value from the JSON list, in order.
        val ids = { json: Any? -> Regex(""""id":"([^"]+)"""").findAll(json as String).map { it.groupValues[1] }.toList() }
        assertEquals(listOf("com.lexa.fakegps", "com.truedevelopersstudio.autoclicker"), ids(device.call("list-fake-apps")))
        assertTrue((device.call("list-fake-apps") as String).contains(""""icon":"iVBORw0KGgo"""))

        assertEquals("ok", device.call("open-manage-apps"))
        assertEquals(listOf("android.settings.MANAGE_APPLICATIONS_SETTINGS"), activities)
        device.installApp("com.example.fly", "Fly GPS", arrayOf("android.permission.ACCESS_MOCK_LOCATION"))
        // Coming back from the settings screen sends Dart a fresh list that now holds the app
        // installed while away; the ids are sorted because the check ignores order.
        device.back()
        assertEquals(listOf("com.lexa.fakegps", "com.example.fly", "com.truedevelopersstudio.autoclicker").sorted(),
            ids(device.nativeCalls.single { it.method == "list-fake-apps" }.arguments).sorted())
        device.back()
        // A second back sends no further list, so the count stays at one.
        assertEquals(1, device.nativeCalls.count { it.method == "list-fake-apps" })
    }

    @Test
    fun networkTestCompletesWhenTheFileIsServedElseErrorsAfterTheFallback() {
        // A local server on any free port serves 100,000 zero bytes for every path.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 100_000)
            exchange.responseBody.use { it.write(ByteArray(100_000)) }
        }
        server.start()
        // The system property points the network test's download at that server.
        System.setProperty("driver.test.file", "http://127.0.0.1:${server.address.port}/100K.iso")
        assertEquals("ok", device.call("run-test-network"))
        device.waitFor { device.nativeCalls.any { it.method == "TestNetworkResult" } }
        val complete = device.nativeCalls.single { it.method == "TestNetworkResult" }.arguments as String
        // Only the start and end are checked, since the measured speed varies between runs.
        assertTrue(complete, complete.startsWith("""{"message":"COMPLETE => UNKNOWN +++ speed """) && complete.endsWith(""""success":true}"""))

        server.stop(0)
        // With the server stopped the second run fails; its result has zero speed and storage
        // rate, N/A metrics and UNKNOWN strength.
        device.call("run-test-network")
        device.waitFor { device.nativeCalls.count { it.method == "TestNetworkResult" } == 2 }
        assertEquals("""{"message":"ERROR => Ping to Google fails","speedMetric":"N/A","speed":0.0,"storageRate":0.0,"storageMetric":"N/A","strength":"UNKNOWN","success":false}""",
            device.nativeCalls.last { it.method == "TestNetworkResult" }.arguments)
    }

    @Test
    fun screensAndIntents() {
        // Both map choices answer ok; the last toast shows that the second map app is not
        // installed, so it opens the store page instead.
        for (map in listOf("GOOGLE_MAPS", "WAZE")) {
            assertEquals("ok", device.call("navigation-maps", mapOf("map" to map, "latitud" to 4.61, "longitud" to -74.08)))
        }
        assertEquals("Parece que no tienes instalado \"Waze\"", ShadowToast.getTextOfLatestToast())
        device.call("open-whatsapp", mapOf("plate" to "ABC123", "driverName" to "Ana"))
        device.call("share-content", mapOf("content" to "Mi viaje", "title" to "Compartir"))
        for (screen in listOf("go-home", "open-location-setting", "open-app-setting", "request-overlay-permission")) {
            assertEquals("ok", device.call(screen))
        }
        // Each entry is the intent action, then its data and target package where set; the share
        // entry is a chooser wrapping a SEND intent.
        assertEquals(listOf(
            "android.intent.action.VIEW google.navigation:q=4.61,-74.08 com.google.android.apps.maps",
            "android.intent.action.VIEW market://details?id=com.waze",
            "android.intent.action.VIEW https://wa.me/570000000000?text=Placa%3A%20ABC123%0ANombre%3A%20Ana com.whatsapp",
            "android.intent.action.CHOOSER chooser of android.intent.action.SEND",
            "android.intent.action.MAIN",
            "android.settings.LOCATION_SOURCE_SETTINGS",
            "android.settings.APPLICATION_DETAILS_SETTINGS package:com.garberel.coopebombas.driver",
            "android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.garberel.coopebombas.driver"), activities)
        assertEquals(true, device.call("turn-on-gps"))
        assertEquals("ok", device.call("vibrate-service", mapOf("time" to 500)))
        // The vibration length is the time Dart passed, in milliseconds.
        assertEquals(500L, shadowOf(device.app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
    }
}
