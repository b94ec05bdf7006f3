/*
 * Mutable status bean; the four status flags start false, not null, while speed starts null.
 */
package com.garberel.coopebombas.driver.pojo

class ProviderStatusPJO {
    var type: String? = null
    var statusWifi: Boolean? = false
    var statusGPS: Boolean? = false
    var statusMobile: Boolean? = false
    var statusOptimization: Boolean? = false
    var speed: Double? = null
}
