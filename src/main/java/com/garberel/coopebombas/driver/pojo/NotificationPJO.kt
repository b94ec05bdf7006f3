/*
 * Pairs a tipo string with data of any type, possibly null.
 */
package com.garberel.coopebombas.driver.pojo

class NotificationPJO {
    var tipo: String? = null
    var data: Any? = null

}
