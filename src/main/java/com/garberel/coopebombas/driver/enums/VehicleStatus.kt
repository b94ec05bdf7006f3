/*
 * Vehicle states with numeric codes, plus a lookup from a code to a state.
 */
package com.garberel.coopebombas.driver.enums

/**
 * Vehicle status
 */
enum class VehicleStatus(val status: Int) {
    AVAILABLE(0),
    UNAVAILABLE(8),
    IN_ASSIGNED_SERVICE(1),
    IN_ASSIGNED_SERVICE_INITIATED(1),
    IN_STREET_SERVICE(1),
    SUSPENDED(7),
    ACOPIADO(10);

    companion object {
        /**
         * Returns the first constant in declaration order that has the code, so 1 gives
         * IN_ASSIGNED_SERVICE, and an unmatched code such as 5 gives AVAILABLE.
         */
        fun getStatusDescription(code: Int): VehicleStatus {
            var action = AVAILABLE
            for (value in VehicleStatus.values()) {
                if (value.status == code) {
                    action = value
                    break
                }
            }
            return action
        }
    }
}
