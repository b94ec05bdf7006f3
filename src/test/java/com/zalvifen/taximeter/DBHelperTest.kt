/*
 * Runs one DBHelper through saving, updating, reading and deleting trip states. The store keeps a
 * single trip: saving trip 8 removes trip 7, and deleting a trip that is already gone answers
 * false.
 */
package com.zalvifen.taximeter

import com.zalvifen.taximeter.helps.DBHelper
import com.zalvifen.taximeter.models.Trip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DBHelperTest {

    @Test
    fun keepsOneTripStateBySaveUpdateReadAndDelete() {
        val db = DBHelper(RuntimeEnvironment.getApplication())
        assertTrue(db.saveStateTrip(Trip(7, Date(1000), 0, 0.0, 4.6, -74.1)))
        assertTrue(db.updateStateTrip(Trip(7, Date(2000), 60, 12.5, 4.61, -74.2)))
        assertEquals(Trip(7, Date(2000), 60, 12.5, 4.61, -74.2), db.readStateTrip(7))

        assertTrue(db.saveStateTrip(Trip(8, Date(3000), 0, 0.0)))
        assertNull("saving a trip replaces the one before", db.readStateTrip(7))
        assertTrue(db.deleteTripById(8))
        assertNull(db.readStateTrip(8))
        assertFalse(db.deleteTripById(8))
    }
}
