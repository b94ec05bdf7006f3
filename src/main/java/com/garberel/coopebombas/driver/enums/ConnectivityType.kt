/*
 * Numeric network states; AlarmReceiver compares status with NetworkUtil.getConnectivityStatus
 * results.
 */
package com.garberel.coopebombas.driver.enums

enum class ConnectivityType(val status: Int) {
    TYPE_NOT_CONNECTED(0),
    TYPE_WIFI(1),
    TYPE_MOBILE(2)
}
