/*
 * Holds data-partition figures from PhoneManager, each amount paired with a unit name.
 */
package com.garberel.coopebombas.driver.utils

data class StorageInfo(
    val freeSpace: Float,
    val totalSpace: Float,
    val usage: Float,
    val usagePercent: Int,
    val usageSuffix: String,
    val freeSuffix: String,
    val totalSuffix: String,
) {
    companion object {
        /**
         * Returned when StatFs cannot be built, with zeros and KB suffixes.
         */
        fun empty(): StorageInfo =
            StorageInfo(0f, 0f, 0f, 0, StorageSuffix.KB.name, StorageSuffix.KB.name, StorageSuffix.KB.name)
    }
}
