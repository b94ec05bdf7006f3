/*
 * Calls the taximeter channel as Dart would, feeding GPS fixes and letting time pass through
 * device, and reads the trip JSON that native sends back with new-update-trip. noStoredTrip clears
 * every stored trip first, so each test starts with none unless it saves one. distance pulls the
 * distance field out of that JSON.
 */
package com.zalvifen.taximeter

import android.os.Looper
import com.garberel.coopebombas.driver.AppTestBase
import com.zalvifen.taximeter.helps.DBHelper
import com.zalvifen.taximeter.helps.TaximeterUtils
import com.zalvifen.taximeter.models.Trip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

/** The taximeter on channel "taximeter", as Dart calls it, with the device's GPS and clock. */
@RunWith(RobolectricTestRunner::class)
class TaximeterTest : AppTestBase() {

    @Before
    fun noStoredTrip() {
        DBHelper.getInstance(device.app)!!.deleteTripAll()
    }

    private fun taximeter(method: String, args: Any?) = device.call(method, args, "taximeter")

    private fun updates() = device.nativeCalls.filter { it.method == "new-update-trip" }.map { it.arguments as String }

    private fun distance(json: String?) = Regex(""""distance":([0-9.]+)""").find(json!!)!!.groupValues[1].toDouble()

    @Test
    fun metersATripAndFinishesIt() {
        device.location(4.6097, -74.0817)
        // init-service answers true and shows notification 12345678.
        assertEquals(true, taximeter("init-service", 42))
        assertEquals("Taximetro", device.notifications[12345678])
        device.waitMs(2_000)
        // 0.0005 degrees of latitude, about 55 m, two seconds after the start fix.
        device.location(4.6102, -74.0817)
        assertEquals(55.3, distance(updates().single()), 0.5)
        // get-distance answers the same JSON as the last update. After finish-service it answers
        // null.
        assertEquals(updates().single(), taximeter("get-distance", 42))
        assertEquals(true, taximeter("finish-service", null))
        assertNull(taximeter("get-distance", 42))
    }

    @Test
    fun aTooFastFixIsRejectedAndTheNextIsMeasuredFromTheSamePoint() {
        device.location(4.6097, -74.0817)
        taximeter("init-service", 42)
        device.waitMs(2_000)
        // 0.01 degrees, about 1.1 km, in 2 s is rejected and adds nothing. The fix 5 s later is
        // measured from the start point, giving about 55 m again.
        device.location(4.6197, -74.0817)
        assertEquals(0.0, distance(taximeter("get-distance", 42) as String), 0.0)
        device.waitMs(5_000)
        device.location(4.6102, -74.0817)
        assertEquals(55.3, distance(updates().single()), 0.5)
    }

    @Test
    fun aStoredTripResumes() {
        // The stored trip's 100 is sent at once on init-service, and the next 55 m add to it,
        // giving about 155.
        DBHelper.getInstance(device.app)!!.saveStateTrip(Trip(42, Date(), 30, 100.0, 4.6097, -74.0817))
        taximeter("init-service", 42)
        assertTrue(updates().single().startsWith("""{"id":42,"""))
        assertEquals(100.0, distance(updates().single()), 0.0)
        device.waitMs(2_000)
        device.location(4.6102, -74.0817)
        assertEquals(155.3, distance(updates().last()), 0.5)
    }

    @Test
    fun aTripWithNoStartPointIgnoresFixes() {
        // Trip 43 is stored without start coordinates, so a later fix adds no distance.
        DBHelper.getInstance(device.app)!!.saveStateTrip(Trip(43, Date(), 0, 0.0))
        taximeter("init-service", 43)
        device.waitMs(2_000)
        device.location(4.6102, -74.0817)
        assertEquals(0.0, distance(taximeter("get-distance", 43) as String), 0.0)
    }

    @Test
    fun sixtySecondsWithoutFixesAddSixtyToTheWaitingTime() {
        device.location(4.6097, -74.0817)
        taximeter("init-service", 42)
        // After 60 s without fixes, sum is still 0. The update seen by 66 s shows 60 added.
        device.waitMs(60_000)
        assertTrue((taximeter("get-distance", 42) as String).contains(""""sum":0,"""))
        device.waitMs(6_000)
        assertTrue(updates().last().contains(""""sum":60,"""))
    }

    @Test
    fun withoutAnyFixTheTimerAddsToNoTripAndFinishStillAnswers() {
        assertEquals(true, taximeter("init-service", 42))
        // With no fix at all and 66 s idle there is no trip to report, yet finish-service still
        // answers true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66))
        assertNull(taximeter("get-distance", 42))
        assertEquals(true, taximeter("finish-service", null))
    }

    @Test
    fun priceIsTheEntryFareThenAStepForEachWholeStretch() {
        // The three cases fit one step of 100 per whole 78 of distance: 77.9 has none, 78 has one,
        // and 200 has two, since 200/78 is about 2.56.
        assertEquals(4000.0, TaximeterUtils.calculatePrice(77.9, 4000.0, 100.0), 0.0)
        assertEquals(4100.0, TaximeterUtils.calculatePrice(78.0, 4000.0, 100.0), 0.0)
        assertEquals(4200.0, TaximeterUtils.calculatePrice(200.0, 4000.0, 100.0), 0.0)
    }
}
