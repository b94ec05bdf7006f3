/*
 * Drives sign-in, sign-out and link loss against the test broker and checks effects seen outside
 * the app. These are messages published on the broker, subscription lines in the MQTTClient log,
 * the auth flag, the running services and the alarm. Tests that stop TestBroker start it again
 * before they end, so later tests find it accepting.
 */
package com.garberel.coopebombas.driver

import com.garberel.coopebombas.driver.services.MQTTService
import com.garberel.coopebombas.driver.utils.KeysManager
import com.garberel.coopebombas.driver.utils.MobileStatus
import com.garberel.coopebombas.driver.utils.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTestBase() {

    @Test
    fun loginSubscribesAnnouncesTheVehicleAndStartsTheService() {
        // Read before login, so that the VP ping sent during login is among what published
        // returns.
        watch
        assertEquals(true, login())
        assertEquals("""{"type":"VP","vehicle":"ABC123","driverCode":"7788","imei":"$IMEI"}""", published("ping-topic").single())
        val topics = listOf("ABC123", "ABC123-scheduled", "ABC123-finances", "ABC123-notificationMessagePlate",
            "broadcast", "offer", "nextShift", "notificationMessage")
        val subscribed = { ShadowLog.getLogsForTag("MQTTClient").map { it.msg } }
        // Polls the log, since the eight subscriptions may show up after login has answered.
        assertTrue(device.waitFor { topics.all { "Successfully subscribe $it" in subscribed() } })
        assertTrue(MobileStatus.getAuthStatus())
        assertTrue(MQTTService::class.java.name in device.services)
    }

    @Test
    fun refusedConnectionAnswersFalse() {
        // With the broker down, login answers false and MQTTService is not started. The finally
        // block restarts the broker even when an assertion fails.
        TestBroker.stop()
        try {
            assertEquals(false, login())
            assertFalse(MQTTService::class.java.name in device.services)
        } finally {
            TestBroker.start()
        }
    }

    @Test
    fun logoutSignsOutStopsTheServiceAndTheAlarm() {
        login()
        // Read after login, so only the VLO sent by logout is on session-topic.
        watch
        assertTrue(Utility.isAlarmManagerRuning(device.app))
        assertEquals("ok", device.call("logout-session"))
        assertEquals("""{"type":"VLO","vehicle":"ABC123","driverCode":"7788"}""", published("session-topic").single())
        assertFalse(MobileStatus.getAuthStatus())
        assertFalse(MQTTService::class.java.name in device.services)
        assertFalse(Utility.isAlarmManagerRuning(device.app))
        // After logout, a new fix no longer reaches the stored latitude.
        device.location(4.7, -74.1)
        assertFalse("a stopped service hears no fix", KeysManager.GetLatitud() == 4.7f)
    }

    @Test
    fun signingInAgainWithAnotherPlateSubscribesItsTopics() {
        login()
        val disconnects = { ShadowLog.getLogsForTag("MQTTClient").count { it.msg == "Successfully disconnected" } }
        val before = disconnects()
        device.call("logout-session")
        // Waits for the first session's disconnect line before signing in with the second plate.
        // The lower-case xyz987 given here is subscribed as XYZ987.
        device.waitFor { disconnects() > before }
        assertEquals(true, device.call("init-service", mapOf("placa" to "xyz987", "codigoAcceso" to "7788", "imei" to IMEI, "area" to 1)))
        assertTrue(device.waitFor { ShadowLog.getLogsForTag("MQTTClient").any { it.msg == "Successfully subscribe XYZ987-scheduled" } })
    }

    @Test
    fun lostLinkReachesDartAndTheNextPublishBringsItBack() {
        login()
        // Stopping the broker alone sends one connected:false report to Dart and sets the
        // lost-connection flag. A login after the restart makes connected:true the last report.
        TestBroker.stop()
        assertTrue(toDart("RabbitConnection").single().contains("\"connected\":false"))
        assertTrue(KeysManager.isConnectionLost())
        TestBroker.start()
        assertEquals(true, login())
        assertTrue(toDart("RabbitConnection").last().contains("\"connected\":true"))
    }
}
