/*
 * Nominal sizes in GB that roundStorageSpace snaps a measured total to.
 */
package com.garberel.coopebombas.driver.utils

enum class StorageCapacities(val value: Float) {
    GB_8(8f),
    GB_16(16f),
    GB_32(32f),
    GB_64(64f),
    GB_128(128f),
    GB_256(256f)
}
