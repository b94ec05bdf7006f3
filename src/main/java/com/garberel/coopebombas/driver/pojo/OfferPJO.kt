/*
 * Mutable, Serializable offer bean; every property has a default, so it can be created empty and
 * filled field by field.
 */
package com.garberel.coopebombas.driver.pojo

import com.fasterxml.jackson.annotation.JsonIgnore

import java.io.Serializable
import java.util.Date

class OfferPJO : Serializable {
    var serviceId: Long? = null
    var radioBusqueda: Int? = null
    var vehiculo: String? = null
    var vehiculosExcluidosParaOferta: List<String>? = null
    var tipoSolicitud: String? = null
    var longitudCliente: Float? = null
    var latitudCliente: Float? = null
    var barrio: String? = null
    var direccion: String? = null
    var referencia: String? = null
    var medioPago: String? = null
    var nombres: String? = null
    var telefono: Long? = null
    var mascota: Boolean? = null
    var tamanoMascota: String? = null
    var nombreMascota: String? = null
    var tipoServicio: String? = null
    var observaciones: String? = null
    var longitudDestino: Float? = null
    var latitudDestino: Float? = null
    var type: String? = null
    var fecha: Date? = null
    var factorVelocidad: Float? = null
    var tipoServicioVehiculoId: Int? = null

    @JsonIgnore
    var disable = false
    /**
     * These are nullable, yet they start at 0f, so an absent value reads as zero, not null.
     */
    var latitudAceptacion: Float? = 0f
    var longitudAceptacion: Float? = 0f
}
