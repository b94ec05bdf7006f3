/*
 * Turns any object into JSON text with one shared Jackson ObjectMapper, returning null instead of
 * throwing when serialization fails.
 */
package com.garberel.coopebombas.driver.utils

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

object JSONObjectMapper {
    var objectMapper: ObjectMapper = ObjectMapper()

    private val instance: ObjectMapper
        get() {
            // Runs on every access; the flag governs only reading JSON, so it has no effect on
            // serialize.
            objectMapper.configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false
            )
            return objectMapper
        }

    fun serialize(message: Any): String? {
        var strJSON: String? = null
        try {
            strJSON = instance.writeValueAsString(message)
        } catch (e: JsonProcessingException) {
        }
        return strJSON
    }
}
