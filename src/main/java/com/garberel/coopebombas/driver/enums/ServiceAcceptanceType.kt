/*
 * A single-constant enum; ASIGNACION is its only value.
 */
package com.garberel.coopebombas.driver.enums

enum class ServiceAcceptanceType {
    ASIGNACION
}
