/*
 * Lists topic names, and each keeps a hyphenated string that toString returns instead of the
 * constant name, so SESSION_TOPIC prints as session-topic.
 */
package com.garberel.coopebombas.driver.enums

enum class TopicName(private val value: String) {
    SERVICE_MANAGEMENT_TOPIC("service-management-topic"),
    SERVICE_ASIGNMENT_TOPIC("service-asignment-topic"),
    SESSION_TOPIC("session-topic"),
    STATUS_TOPIC("status-topic"),
    PANIC_TOPIC("panic-topic"),
    SCHEDULED_TOPIC("scheduled-topic"),
    FINANCE_TOPIC("finance-topic"),
    VERSION_TOPIC("version-topic"),
    OFFER_TOPIC("offer-topic"),
    CALL_TOPIC("call-topic"),
    NEAR_TOPIC("near-topic"),
    CHAT_TOPIC("chat-topic"),
    PING_TOPIC("ping-topic");

    /**
     * String templates and concatenation go through this override.
     */
    override fun toString(): String {
        return value
    }
}
