/*
 * Signs in and checks what the app publishes about the vehicle: status reports on status-topic,
 * the speed notification, a finish kept while the broker is down, and re-subscription to the plate
 * topic. Time passes through device.waitMs, so the ten-second and one-minute schedules can be
 * checked.
 */
package com.garberel.coopebombas.driver

import com.garberel.coopebombas.driver.utils.KeysManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StatusReportTest : AppTestBase() {

    @Test
    fun changeStatusReportsAndTheServiceReportsEveryTenSeconds() {
        login()
        watch
        device.location(4.6097, -74.0817, 8.5f)
        // status 1 with acopioId 5 is published as EN_SERVICIO_ASIGNADO after DISPONIBLE. It
        // carries the last fix's 8.5 speed and position, serviceId 0, SIN_INICIAR and the given
        // requestType.
        assertEquals("ok", device.call("change-status", mapOf("status" to 1, "acopioId" to 5, "requestType" to "APP")))
        assertEquals(5L, KeysManager.getAcopioId())
        val assigned = published("status-topic").last()
        assertTrue(assigned, assigned.startsWith("""{"type":"VSR","vehicle":"ABC123","driverCode":"7788","status":"EN_SERVICIO_ASIGNADO","previousStatus":"DISPONIBLE","speed":8.5,"""))
        assertTrue(assigned, assigned.endsWith(""""latitude":4.6097,"longitude":-74.0817,"serviceId":0,"serviceStatus":"SIN_INICIAR","requestType":"APP"}"""))

        // Back to status 0, DISPONIBLE. This report leaves out serviceId.
        assertEquals("ok", device.call("change-status", mapOf("status" to 0)))
        val available = published("status-topic", 2).last()
        assertTrue(available, available.contains(""""status":"DISPONIBLE","previousStatus":"EN_SERVICIO_ASIGNADO""""))
        assertFalse(available, available.contains("serviceId"))

        // Ten seconds later the service republishes the last report unchanged, as the third
        // message.
        device.waitMs(10_000)
        assertEquals(available, published("status-topic", 3)[2])
    }

    @Test
    fun speedAlertNotifiesOnlyAboveTheLimit() {
        login()
        device.call("alert-velocity", mapOf("value" to true))
        device.call("velocity_of_alert", mapOf("value" to 60))
        // The fix speed is in m/s and the limit in km/h. 10 m/s is 36 km/h, under 60, so
        // notification 23943 stays absent, while 30 m/s is 108 km/h and raises it.
        device.location(4.6097, -74.0817, 10f)
        assertFalse("10 m/s is 36 km/h", 23943 in device.notifications)
        device.waitMs(5_000)
        device.location(4.6107, -74.0817, 30f)
        assertEquals("Has excedido el límite de velocidad", device.notifications[23943])
    }

    @Test
    fun finishThatFailedIsKeptThenSentAgainAndCleared() {
        login()
        device.location(4.6097, -74.0817)
        // With the broker down the finish cannot be sent, so serviceId 77 is kept as pending
        // within 6 s. After the restart it is sent once on service-management-topic, and the kept
        // id returns to 0.
        TestBroker.stop()
        device.call("finish-service", mapOf("serviceId" to 77, "serviceAmount" to 9000))
        assertTrue(device.waitFor(6_000) { KeysManager.GetServiceIdFinalize() == 77L })
        TestBroker.start()
        watch
        device.waitFor(25_000) { KeysManager.GetServiceIdFinalize() == 0L }
        assertEquals("""{"type":"VSM","vehicle":"ABC123","latitude":4.6097,"longitude":-74.0817,"serviceId":77,"serviceOperation":"FINALIZAR","taximetro":false,"valorTaximetro":0,"valorServicio":0}""",
            published("service-management-topic").single())
        assertEquals(0L, KeysManager.GetServiceIdFinalize())
    }

    @Test
    fun subscribesAgainOnlyWhenNoSraCameForAMinute() {
        login()
        val subscriptions = { ShadowLog.getLogsForTag("MQTTClient").count { it.msg == "Successfully subscribe ABC123" } }
        // A fresh SRA time means no new subscription to ABC123 over 10 s. An SRA time a minute old
        // brings a new subscription within the next 10 s.
        KeysManager.SetSRA(Date().time)
        device.waitMs(2_000)
        val before = subscriptions()
        device.waitMs(10_000)
        assertEquals(before, subscriptions())
        KeysManager.SetSRA(Date().time - 60_000)
        device.waitMs(10_000)
        assertTrue(subscriptions() > before)
    }
}
