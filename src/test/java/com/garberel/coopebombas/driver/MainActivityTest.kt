/*
 * Calls the native side on the driver channel as Dart would. It also checks that a service answer
 * arriving while the app is backgrounded and locked brings the activity up over the lock screen.
 */
package com.garberel.coopebombas.driver

import com.garberel.coopebombas.driver.example.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTestBase() {

    @Test
    fun answersDartOnChannelDriver() {
        assertEquals("6.9.6", device.call("version-name"))
        val info = device.call("get-device-info") as String
        assertTrue(info, info.contains("\"ramInfo\"") && info.contains("\"storageInfo\""))
        // An unknown method answers Device.NOT_IMPLEMENTED.
        assertEquals(Device.NOT_IMPLEMENTED, device.call("no-such-command"))
    }

    @Test
    fun aWakeUpInTheBackgroundReachesDartOnceAndShowsOverTheLockScreen() {
        login()
        device.background()
        device.lock()
        device.publish("ABC123", """{"type":"SA","serviceId":9}""")
        assertTrue(device.waitFor { "activity shows over the lock screen" in printed })
        // Waits 300 ms more, so that a second delivery of the wake-up would make single() fail.
        device.waitMs(300)
        val wakeUp = toDart("AnswerPJO").single()
        assertTrue(wakeUp, wakeUp.contains(""""type":"SA","serviceId":9,"""))
        assertTrue("activity: .MainActivity" in printed)
    }
}
