/*
 * Two service states whose toString returns the same text as the constant name.
 */
package com.garberel.coopebombas.driver.enums

enum class ServiceStatus(private val value: String) {
    /**
     * Iniciado
     */
    INICIADO("INICIADO"),
    /**
     * Sin iniciar
     */
    SIN_INICIAR("SIN_INICIAR");

    override fun toString(): String {
        return value
    }
}
