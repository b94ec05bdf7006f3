/*
 * Mutable holder for one message tied to a serviceId and vehicle.
 */
package com.garberel.coopebombas.driver.pojo

class ChatDTO {
    var serviceId: Long? = null
    var message: String? = null
    var vehicle: String? = null
}
