/*
 * Each constant's toString returns its stored text, such as loadUrl for LOAD_URL.
 */
package com.garberel.coopebombas.driver.enums

enum class WebViewEnum(private val value: String) {
    ALERT_METHOD("alert"), CONFIRM_METHOD("confirm"),
    LOAD_URL("loadUrl"), RESULT_DIALOG("resultDialog");

    override fun toString(): String {
        return value
    }
}
