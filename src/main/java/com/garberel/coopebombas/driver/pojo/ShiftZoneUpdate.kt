/*
 * Immutable, Serializable event/turn pair; type defaults to TypeAnswer.SHIFT_ZONE_EVENT as a
 * string.
 */
package com.garberel.coopebombas.driver.pojo

import com.garberel.coopebombas.driver.enums.TypeAnswer

import java.io.Serializable

data class ShiftZoneUpdate(
    val event: String,
    val turn: Int,
    val type: String = TypeAnswer.SHIFT_ZONE_EVENT.toString(),
) : Serializable
