package com.garberel.coopebombas.driver.pojo

/**
 * The last fix as Dart reads it; an empty one when there is no fix or no permission.
 */
class LocationDTO {
    var latitude: Double? = null
    var longitude: Double? = null
    var fakeProvider: Boolean = false
}
