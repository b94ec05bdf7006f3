/*
 * Holds one answer as a mutable, Serializable bean. Every property is a var with a default, so an
 * instance can be created empty, filled field by field, and passed wherever java.io serialization
 * is required.
 */
package com.garberel.coopebombas.driver.pojo

import java.io.Serializable
import java.util.Date

class AnswerPJO : Serializable {
    var answerCount = 0
    var auth = false
    var mascota = false
    var imei: String? = null
    var message: String? = null
    var conductorId: String? = null
    var estimatedTime = 0
    var acceptTime = 0
    var id: String? = null
    var type: String? = null
    var serviceId: Long? = null
    var latitudDestino: Float? = null
    var longitudDestino: Float? = null
    var distanciaDestino: String? = null
    var tiempoDestino: String? = null
    var tarifaDestino: String? = null
    var audioCode: Int? = null
    var valeFisico: String? = null
    var medioPago: String? = null
    var enPicoyplaca = false
    var timeSuspended = 0
    var tipoComunicacionVehiculo: String? = null
    var canal: String? = null
    /**
     * Unlike latitudDestino and longitudDestino, these coordinates are non-null and start at 0f,
     * so an unset value cannot be told apart from a real zero.
     */
    var serviceLatitude = 0f
    var serviceLongitude = 0f
    var direccion: String? = null
    var observaciones: String? = null
    var nombres: String? = null
    var referencia: String? = null
    var telefono: Long? = null
    var nombreMascota: String? = null
    var tamanoMascota: String? = null
    var subtype: String? = null
    var placa: String? = null
    var tipoSolicitud: String? = null
    var tipoServicio: String? = null
    var tipoServicioVehiculoId: Int? = null
    var areaMetropolitana: Long? = null
    var direccionDestino: String? = null
    var date: Date? = null
    var emisora: String? = null
}
