/*
 * Mutable bean that Jackson fills by property name.
 */
package com.garberel.coopebombas.driver.pojo

import com.fasterxml.jackson.annotation.JsonProperty

class MqttShiftZoneUpdateResult {
    var mensaje: String? = null
    var evento: String? = null
    var posicionTurno: Int = -1
    var estado: Int = 0

    /**
     * Maps to the JSON key object rather than result.
     */
    @JsonProperty("object")
    var result: MqttShiftZoneUpdateObject? = null

    var acopioId: Long = 0
}
