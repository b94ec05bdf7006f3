/*
 * Gathers a snapshot of RAM from ActivityManager.MemoryInfo and of the data partition from StatFs,
 * as values ready for display. formatStorageValue scales a byte count to a KB, MB or GB float with
 * one decimal. formatStorageSuffix separately picks the matching unit name from the same byte
 * count, so each amount is stored beside its suffix. The storage total is snapped to a nominal
 * capacity before usage is derived from it. A missing data directory yields StorageInfo.empty().
 */
package com.garberel.coopebombas.driver.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToInt

object PhoneManager {

    private const val ONE_KB_IN_BYTES = 1024

    fun createDeviceInfo(context: Context): DeviceInfoResult {
        val ramInfo = createRamInfo(context)
        val storageInfo = createStorageInfo()

        return DeviceInfoResult(ramInfo, storageInfo)
    }

    private fun createStorageInfo(): StorageInfo {
        val path = Environment.getDataDirectory()

        // StatFs is only built for a path that exists.
        val stat = if (path != null && path.exists()) {
            StatFs(path.path)
        } else null

        return if (stat != null) {
            val available = (formatStorageValue(stat.freeBytes))
            // For example, a measured 59.6 becomes 64 after snapping.
            val total = (roundStorageSpace(formatStorageValue(stat.totalBytes)))
            // Subtracts free bytes converted to GB from the snapped total. With a total of 64 and
            // 20 GB free, usage is 44.0.
            val usage = roundToOneDecimal(total - stat.freeBytes.toFloat() / ONE_KB_IN_BYTES / ONE_KB_IN_BYTES / ONE_KB_IN_BYTES)
            // For example, 44 / 64 * 100 = 68.75, which rounds to 69.
            val usagePercent = ((usage / total) * 100).roundToInt()
            // Raw bytes, used only to choose the unit suffix.
            val used = stat.totalBytes - stat.freeBytes

            StorageInfo(
                available,
                total,
                usage,
                usagePercent,
                formatStorageSuffix(used),
                formatStorageSuffix(stat.freeBytes),
                formatStorageSuffix(stat.totalBytes),
            )
        } else StorageInfo.empty()
    }

    private fun createRamInfo(context: Context): RamInfo {
        val memoryInfo = getSystemMemoryInfo(context)

        val availableMemory = memoryInfo.availMem
        val totalMemoryInBytes = memoryInfo.totalMem
        // Round a fractional total up to the next whole unit
        val totalMemory = formatStorageValue(totalMemoryInBytes).let {
            if (it % 1f > 0) (floor(it) + 1) else it
        }
        val useMemory = (totalMemoryInBytes - availableMemory)
        val usagePercent = ((useMemory.toDouble() / totalMemoryInBytes) * 100).roundToInt()

        return RamInfo(
            formatStorageValue(availableMemory),
            totalMemory,
            formatStorageValue(useMemory),
            usagePercent,
            isLow = memoryInfo.lowMemory,
            availableSuffix = formatStorageSuffix(availableMemory),
            usageSuffix = formatStorageSuffix(useMemory),
            totalSuffix = formatStorageSuffix(totalMemoryInBytes),
        )
    }

    private fun getSystemMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        val service = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)

        val memoryInfo = ActivityManager.MemoryInfo()
        service.getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    private fun formatStorageValue(value: Long): Float {
        // Integer division to KB first, then up to two more divisions step to MB and GB. For
        // example, 6,442,450,944 bytes gives 6,291,456 KB, then 6144 MB, then 6.0. Values past
        // 1024 GB stay in GB.
        var memory = (value / ONE_KB_IN_BYTES).toFloat()

        if (memory >= ONE_KB_IN_BYTES) {
            memory /= ONE_KB_IN_BYTES
        }

        if (memory >= ONE_KB_IN_BYTES) {
            memory /= ONE_KB_IN_BYTES
        }

        return roundToOneDecimal(memory)
    }

    private fun formatStorageSuffix(value: Long): String {
        // Uses the same thresholds as formatStorageValue so the suffix matches the scaled number.
        var divider = ONE_KB_IN_BYTES
        var suffix = StorageSuffix.KB.name

        if ((value / divider) >= ONE_KB_IN_BYTES) {
            divider *= ONE_KB_IN_BYTES
            suffix = StorageSuffix.MB.name
        }

        // The divider is not grown here because GB is the largest unit.
        if ((value / divider) >= ONE_KB_IN_BYTES) {
            suffix = StorageSuffix.GB.name
        }

        return suffix
    }

    private fun roundStorageSpace(value: Float): Float {

        return when {
            // The ranges share their endpoints, and when takes the first match, so 16 maps to
            // GB_16. Values below 8 fall to GB_8.
            value in 8f..16f -> StorageCapacities.GB_16.value
            value in 16f..32f -> StorageCapacities.GB_32.value
            value in 32f..64f -> StorageCapacities.GB_64.value
            value in 64f..128f -> StorageCapacities.GB_128.value
            value in 128f..256f -> StorageCapacities.GB_256.value
            // Above the largest capacity the measured total is kept.
            value > 256f -> value
            else -> StorageCapacities.GB_8.value
        }
    }

    private fun roundToOneDecimal(value: Float): Float {
        // Locale.US forces a dot as the decimal separator so toFloat can parse the result. For
        // example, 3.14159 gives 3.1.
        return String.format(Locale.US, "%.1f", value).toFloat()
    }
}
