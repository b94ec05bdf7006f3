package com.garberel.coopebombas.driver.enums

/**
 * With no custom value, the text form is the name, e.g. "RECHAZADO_POR_TIEMPO".
 */
enum class ServiceAnswerType {
    //Servicio aceptado
    ACEPTADO,
    /**
     * Servicio rechazado por el driver
     */
    RECHAZADO,//Servicio rechazado por tiempo
    RECHAZADO_POR_TIEMPO
}
