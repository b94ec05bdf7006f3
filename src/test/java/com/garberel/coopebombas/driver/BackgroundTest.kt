/*
 * Drives the app's background paths on Robolectric: the alarm broadcast with and without a
 * signed-in driver, provider changes reported to Dart, and the results of the GPS and in-app
 * update screens. Each test runs on the device and broker that AppTestBase starts.
 */
package com.garberel.coopebombas.driver

import android.app.Activity
import android.content.Intent
import com.garberel.coopebombas.driver.broadcasts.AlarmReceiver
import com.garberel.coopebombas.driver.services.MQTTService
import com.garberel.coopebombas.driver.utils.AppUpdateManagerUtil
import com.garberel.coopebombas.driver.utils.Utility
import com.google.android.play.core.install.model.ActivityResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The 5-minute alarm, provider changes, and the results of the screens the app opens. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest : AppTestBase() {

    /**
     * Sends the alarm straight to AlarmReceiver and settles the device so that its work has run
     * before the test looks.
     */
    private fun alarm() {
        device.app.sendBroadcast(Intent(device.app, AlarmReceiver::class.java))
        device.settle()
    }

    /**
     * Counts subscriptions from the log; the plate signed in as abc123 appears here uppercased.
     */
    private fun subscriptions() = ShadowLog.getLogsForTag("MQTTClient").count { it.msg == "Successfully subscribe ABC123" }

    @Test
    fun alarmWhileSignedInResubscribesOrRestartsTheService() {
        login()
        // The baseline is taken only after sign-in's subscriptions have come, so that only the
        // alarm can raise the count.
        device.waitFor { subscriptions() >= 2 }
        val before = subscriptions()
        alarm()
        assertTrue("no SRA for a minute: subscribed again", device.waitFor { subscriptions() > before })

        // With the service stopped, the next alarm must open MainActivity and then start
        // MQTTService, in that order.
        device.app.stopService(Intent(device.app, MQTTService::class.java))
        device.settle()
        // Clears what sign-in printed so that only the alarm's starts are compared.
        printed.clear()
        alarm()
        assertEquals(listOf("activity: .MainActivity", "service started: ${MQTTService::class.java.name}"),
            printed.filter { it.startsWith("activity") || it.startsWith("service") })
    }

    @Test
    fun alarmWhenSignedOutStartsNothing() {
        alarm()
        assertEquals(emptyList<String>(), printed.filter { it.startsWith("activity") || it.startsWith("service") })
    }

    @Test
    fun providerChangesReachDart() {
        login()
        device.network("wifi")
        device.setGps(false)
        device.setGps(true)
        // The GPS reports carry statusWifi false although wifi was switched on before, so each
        // report here shows only its own provider's flag.
        assertEquals(listOf(
            """{"type":"NETWORK_PROVIDER","statusWifi":true,"statusGPS":false,"statusMobile":false,"statusOptimization":false,"speed":null}""",
            """{"type":"GPS_PROVIDER","statusWifi":false,"statusGPS":false,"statusMobile":false,"statusOptimization":false,"speed":null}""",
            """{"type":"GPS_PROVIDER","statusWifi":false,"statusGPS":true,"statusMobile":false,"statusOptimization":false,"speed":null}"""),
            toDart("ProviderStatusPJO"))
    }

    @Test
    fun resultsOfTheGpsAndUpdateScreens() {
        login()
        device.result(Utility.LOCATION_CHECK_ENABLE_REQUEST, Activity.RESULT_OK)
        assertEquals(listOf("true"), toDart("turn-on-gps"))

        // A failed update only shows a toast; the activity stays open.
        device.result(AppUpdateManagerUtil.REQUEST_IN_APP_UPDATE, ActivityResult.RESULT_IN_APP_UPDATE_FAILED)
        assertEquals("Error intentando actualizar", ShadowToast.getTextOfLatestToast())
        assertFalse(device.activity.isFinishing)

        // Cancelling the required update stops MQTTService, cancels the alarm and finishes the
        // activity.
        device.result(AppUpdateManagerUtil.REQUEST_IN_APP_UPDATE, Activity.RESULT_CANCELED)
        assertEquals("Actualización requerida", ShadowToast.getTextOfLatestToast())
        assertFalse(MQTTService::class.java.name in device.services)
        assertFalse(Utility.isAlarmManagerRuning(device.app))
        assertTrue(device.activity.isFinishing)
    }
}
