/*
 * Maps each command to its hyphenated wire text, which toString returns instead of the constant
 * name.
 */
package com.zalvifen.taximeter.helps

enum class CommandName(private val text: String) {
    INIT_SERVICE("init-service"),
    FINISH_SERVICE("finish-service"),
    GET_TRIP_STATE("get-distance"),
    NEW_UPDATE_TRIP("new-update-trip");

    override fun toString(): String {
        return this.text
    }
}
