/*
 * Carries one test outcome; speed, storage and strength fields keep defaults for errors and
 * ping-only success.
 */
package com.garberel.coopebombas.driver.utils

data class TestNetworkResult (
    val message: String,
    val isSuccess: Boolean,
    val speedMetric: String = "N/A",
    val speed: Float = 0.00F,
    val storageRate: Float = 0.00F,
    val storageMetric: String = "N/A",
    val strength: ConnectionStrength = ConnectionStrength.UNKNOWN
)
