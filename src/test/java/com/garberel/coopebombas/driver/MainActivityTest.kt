package com.garberel.coopebombas.driver

import android.content.Intent
import com.garberel.coopebombas.driver.example.Device
import com.garberel.coopebombas.driver.pojo.AnswerPJO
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
        assertEquals(Device.NOT_IMPLEMENTED, device.call("no-such-command"))
    }

    @Test
    fun theWakeUpThatOpensTheAppReachesDart() {
        device.controller.newIntent(Intent().putExtra("soycoopebombas-app-wakeup", AnswerPJO().apply { type = "SA"; serviceId = 9 }))
        device.settle()
        val wakeUp = device.nativeCalls.single()
        assertEquals("AnswerPJO", wakeUp.method)
        assertTrue(wakeUp.arguments as String, (wakeUp.arguments as String).contains(""""type":"SA","serviceId":9,"""))
    }
}
