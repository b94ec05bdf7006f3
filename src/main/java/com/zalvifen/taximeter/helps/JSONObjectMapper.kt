/*
 * Wraps one shared Jackson ObjectMapper and serializes objects to JSON, returning null when
 * Jackson cannot write the value.
 */
package com.zalvifen.taximeter.helps

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

object JSONObjectMapper
{
    var objectMapper: ObjectMapper
    // Every read reapplies FAIL_ON_UNKNOWN_PROPERTIES=false, so a mapper later assigned to the
    // public objectMapper gets it too.
    private val instance: ObjectMapper
        get() {
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            return objectMapper
        }

    init {
        objectMapper = ObjectMapper()
    }

    fun serialize(message: Any) : String? {
        try {
            return instance.writeValueAsString(message)
        } catch (e: JsonProcessingException) {
        }

        return null
    }
}
