package com.garberel.coopebombas.driver.pojo

/**
 * The "object" part of a shift update. No field is read, so any content is kept as sent.
 */
class MqttShiftZoneUpdateObject : LinkedHashMap<String, Any?>()
