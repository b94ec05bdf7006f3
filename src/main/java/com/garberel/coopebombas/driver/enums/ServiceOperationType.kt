package com.garberel.coopebombas.driver.enums

/**
 * With no custom value, the text form is the constant name.
 */
enum class ServiceOperationType {
    /**
     * Inicio de un servicio
     */
    INICIAR,
    /**
     * Cancelar lo sservicio iniciado
     */
    CANCELAR,
    /**
     * Postergar un servicio
     */
    POSPONER,
    /**
     * Finalizar el servicio
     */
    FINALIZAR
}
