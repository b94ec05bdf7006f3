/*
 * Pairs RAM and storage details into one device information result.
 */
package com.garberel.coopebombas.driver.utils

data class DeviceInfoResult(
    val ramInfo: RamInfo,
    val storageInfo: StorageInfo
)
