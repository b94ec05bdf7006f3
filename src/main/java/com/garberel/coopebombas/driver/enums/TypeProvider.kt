/*
 * Provider kinds whose toString equals the name; AlarmReceiver puts NETWORK_PROVIDER's string into
 * ProviderStatusPJO.type.
 */
package com.garberel.coopebombas.driver.enums

enum class TypeProvider(private val value: String) {
    NETWORK_PROVIDER("NETWORK_PROVIDER"), MOBILE_PROVIDER("MOBILE_PROVIDER"),
    WIFI_PROVIDER("WIFI_PROVIDER"), GPS_PROVIDER("GPS_PROVIDER"), BATTERY("BATTERY");

    override fun toString(): String {
        return value
    }
}
