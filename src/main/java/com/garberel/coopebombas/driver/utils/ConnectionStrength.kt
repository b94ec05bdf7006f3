/*
 * Connection quality levels, ordered from UNKNOWN through POOR and GOOD to EXCELLENT.
 */
package com.garberel.coopebombas.driver.utils

enum class ConnectionStrength {
    UNKNOWN, POOR, GOOD, EXCELLENT
}
