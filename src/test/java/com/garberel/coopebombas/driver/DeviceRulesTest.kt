/*
 * Tests the helpers under the device commands directly, without a signed-in device: status code
 * tables, network test units, device info rounding, the status fallback while preferences are
 * unset, point distance and connectivity type.
 */
package com.garberel.coopebombas.driver

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import com.garberel.coopebombas.driver.enums.VehicleStatus
import com.garberel.coopebombas.driver.utils.GeoReferencia
import com.garberel.coopebombas.driver.utils.KeysManager
import com.garberel.coopebombas.driver.utils.MobileStatus
import com.garberel.coopebombas.driver.utils.NetworkUtil
import com.garberel.coopebombas.driver.utils.PhoneManager
import com.garberel.coopebombas.driver.utils.TestNetwork
import com.garberel.coopebombas.driver.utils.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers

/** The rules under the device commands and the status reports. */
@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun statusCodesAndTheirNames() {
        // Codes 1 and 6 share a name, as do 2 and 8; 11 has no name and gives null.
        assertEquals(listOf("DISPONIBLE", "EN_SERVICIO_ASIGNADO", "EN_SERVICIO_ASIGNADO", "EN_SERVICIO_ASIGNADO_INICIADO",
            "NO_DISPONIBLE", "NO_DISPONIBLE", "SUSPENDIDO", "ACOPIADO", null),
            listOf(0, 1, 6, 9, 2, 8, 7, 10, 11).map { Utility.getStatus(it) })
        // getStatusDescription is a table of its own: 9 maps to AVAILABLE there, while getStatus
        // names it EN_SERVICIO_ASIGNADO_INICIADO.
        assertEquals(listOf(VehicleStatus.IN_ASSIGNED_SERVICE, VehicleStatus.ACOPIADO, VehicleStatus.UNAVAILABLE, VehicleStatus.AVAILABLE),
            listOf(1, 10, 8, 9).map { VehicleStatus.getStatusDescription(it) })
    }

    @Test
    fun networkTestUnitsAndRounding() {
        // Worked: 1,500,000 × 8 / 1,000,000 = 12.0, and 12,345,678 gives 98.77, shown as 98.8; the
        // unit switches to Gbps at a count of 1,000,000,000, not at that count over 8.
        assertEquals(listOf(8.0f, 8.0f, 98.8f, 2005.0f, 16.0f), listOf(999_999L, 1_000_000L, 12_345_678L, 250_700_000L, 2_000_000_000L).map { TestNetwork.getSpeedValue(it) })
        assertEquals(listOf(" Mbps", " Gbps"), listOf(999_999_999L, 1_000_000_000L).map { TestNetwork.getSpeedMetric(it) })
        // Below 1,000 the unit is KB and 999 shows 1.0; 150,900,000,000 shows 150.0 GB, not 150.9.
        assertEquals(listOf(1.0f, 1.5f, 150.0f), listOf(999L, 1_500_000L, 150_900_000_000L).map { TestNetwork.getStorageValue(it) })
        assertEquals(listOf(" KB", " MB", " GB"), listOf(999L, 1_500_000L, 150_900_000_000L).map { TestNetwork.getStorageMetric(it) })
        assertEquals("12.0 Mbps", TestNetwork.getMetricData(1_500_000L))
    }

    @Test
    fun deviceInfoRoundsRamUpAndSnapsStorageToACapacity() {
        // StatFs figures are registered for the data directory, which must exist first.
        Environment.getDataDirectory().mkdirs()
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 3_435_973_837L; availMem = 858_993_459L })
        // Converts gigabytes of 1 shl 30 bytes each into 4096-byte blocks.
        val blocks = { gb: Double -> (gb * (1 shl 30) / 4096).toInt() }
        val storage = { totalGb: Double, freeGb: Double ->
            ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks(totalGb), blocks(freeGb), blocks(freeGb))
            PhoneManager.createDeviceInfo(app).storageInfo
        }
        val ram = PhoneManager.createDeviceInfo(app).ramInfo
        // Worked: the total of 3.2 GiB (3,435,973,837 bytes) shows as 4.0, rounded up; available
        // 0.8 GiB shows as 819.2 MB; usage 2.4 of 3.2 is 75%.
        assertEquals(4.0f, ram.total)
        assertEquals(819.2f to "MB", ram.available to ram.availableSuffix)
        assertEquals(75, ram.usagePercent)
        // Total storage snaps up to a capacity: 9 and 16 give 16, 16.1 gives 32 and 5 gives 8.
        assertEquals(listOf(16f, 16f, 32f, 8f), listOf(16.0, 9.0, 16.1, 5.0).map { storage(it, 1.0).totalSpace })
        val info = storage(57.9, 20.3)
        // 57.9 snaps to 64, so usage is 64 − 20.3 = 43.7, and 43.7 / 64 = 68.3% is sent as 68.
        assertEquals(listOf(64f, 20.3f, 43.7f), listOf(info.totalSpace, info.freeSpace, info.usage))
        assertEquals(68, info.usagePercent)
        // Under 1 GB of total the usage is given in MB.
        assertEquals("MB", storage(0.5, 0.2).usageSuffix)
        assertEquals(512f, storage(512.0, 100.0).totalSpace)
        // 15.5 / 16 = 96.9% is sent as 97, rounded to the nearest whole number.
        assertEquals(15.5f to 97, storage(16.0, 0.5).let { it.usage to it.usagePercent })
    }

    @Test
    fun statusAndSignInFallBackWhilePreferencesAreUnset() {
        // Clearing the static preferences mimics a process in which KeysManager has no context
        // yet.
        ReflectionHelpers.setStaticField(KeysManager::class.java, "sharedPreferences", null)
        try {
            MobileStatus.setStatus(VehicleStatus.UNAVAILABLE)
            // The status set is not kept and AVAILABLE comes back, while the sign-in status still
            // reads back true.
            assertEquals(VehicleStatus.AVAILABLE, MobileStatus.getStatus())
            MobileStatus.setAuthStatus(true)
            assertTrue(MobileStatus.getAuthStatus())
        } finally {
            // Restores the preferences so that later tests in the same process find them.
            KeysManager.SetSharedPreferencesContext(app)
        }
    }

    @Test
    fun distanceIsDegreesTimesMetresPerDegree() {
        // Worked: 0.01° of latitude gives 1,120 m, so 112,000 m per degree; a 0.01° step in both
        // gives √2 × 0.01 × 112,000 ≈ 1,583.9 m, so longitude is not scaled by latitude.
        assertEquals(1120f, GeoReferencia.distanceBetweenPoints(4.6097f, -74.0817f, 4.6197f, -74.0817f), 1f)
        assertEquals(1583.9f, GeoReferencia.distanceBetweenPoints(4.6f, -74.08f, 4.61f, -74.09f), 1f)
    }

    @Test
    fun connectivityComesFromTheActiveNetworksTransports() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Sets the given transports on the active network's capabilities, then reads the status
        // code.
        fun status(vararg transports: Int): Int {
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
                ShadowNetworkCapabilities.newInstance().also { caps -> transports.forEach { shadowOf(caps).addTransportType(it) } })
            return NetworkUtil.getConnectivityStatus(app)
        }
        assertEquals(2, status(NetworkCapabilities.TRANSPORT_CELLULAR))
        assertEquals(1, status(NetworkCapabilities.TRANSPORT_WIFI))
        // With both transports, cellular wins (2); ethernet and missing capabilities both give 0.
        assertEquals(2, status(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR))
        assertEquals(0, status(NetworkCapabilities.TRANSPORT_ETHERNET))
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        assertEquals(0, NetworkUtil.getConnectivityStatus(app))
    }
}
