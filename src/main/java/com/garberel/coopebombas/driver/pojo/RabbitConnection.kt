/*
 * Immutable connection report whose type defaults to TypeAnswer.RABBIT_CONNECTION as a string.
 */
package com.garberel.coopebombas.driver.pojo

import com.garberel.coopebombas.driver.enums.TypeAnswer

data class RabbitConnection(
    val isConnected: Boolean,
    val message: String?,
    val type: String = TypeAnswer.RABBIT_CONNECTION.toString()
)
