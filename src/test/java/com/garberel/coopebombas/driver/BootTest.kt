/*
 * Checks that a completed boot opens MainActivity only while the INIT_BOOT flag is stored as true.
 */
package com.garberel.coopebombas.driver

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.garberel.coopebombas.driver.utils.KeysManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootTest {

    @Test
    fun bootOpensTheAppOnlyWhenInitBootIsSet() {
        // The broker is started by hand here because this class does not extend AppTestBase.
        TestBroker.start()
        val app = RuntimeEnvironment.getApplication()
        // what an earlier run left; after a boot the process starts with nothing loaded
        app.getSharedPreferences("com.btp.coopebombas.driver", Context.MODE_PRIVATE).edit().putBoolean("INIT_BOOT", true).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper runs the boot receiver before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        KeysManager.SetInitBoot(false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // With the flag cleared through KeysManager, the same broadcast starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
