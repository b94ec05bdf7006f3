/*
 * Maps each cancellation reason to a numeric code; the ordinal differs from reason.
 */
package com.garberel.coopebombas.driver.enums

enum class CancelReason(val reason: Int) {
    VEHICLE_FAILURE(1), BREAKING_RULES(2), USER_NOT_FOUND(4),
    INACCESSIBLE_AREA(3);
}
