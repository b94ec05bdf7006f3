/*
 * Holds RAM figures from PhoneManager: scaled amounts with their unit names, the percentage used
 * and the system low-memory flag.
 */
package com.garberel.coopebombas.driver.utils

data class RamInfo(
    val available: Float,
    val total: Float,
    val usage: Float,
    val usagePercent: Int,
    val availableSuffix: String,
    val usageSuffix: String,
    val totalSuffix: String,
    val isLow: Boolean,
) {
    companion object {
        /**
         * All zeros with KB suffixes.
         */
        fun empty(): RamInfo =
            RamInfo(0f, 0f, 0f, 0, StorageSuffix.KB.name, StorageSuffix.KB.name, StorageSuffix.KB.name, false)
    }
}
