/*
 * Names the commands exchanged in the app, and each constant carries a wire string that toString
 * returns instead of the constant name. AlarmReceiver posts SUBSCRIPTION_QOS itself on the
 * EventBus, so subscribers there receive the enum object, not its string.
 */
package com.garberel.coopebombas.driver.enums

/**
 * The string is private, so callers can reach it only through toString, and nothing here maps a
 * string back to a constant.
 */
enum class CommandName(private val value: String) {
    ACCEPT_SCHEDULED_SERVICE("accept-scheduled-service"), REJECT_SERVICE_BY_TIME("reject-service-by-time"),
    GET_VEHICLE_SERVICE_ID("vehicle-service-id"), VELOCITY_OF_ALERT("velocity_of_alert"),
    SCHEDULED_SERVICE("scheduled-service"), SEND_MESSAGE_NEAR("send-message-near"),
    POSTPONE_SERVICE("postpone-service"), CALL_USER_REJECT("call-user-reject"),
    NAVIGATION_MAPS("navigation-maps"), SUBSCRIPTION_QOS("finish-service"),
    VIBRATE_SERVICE("vibrate-service"), LOGOUT_SESSION("logout-session"),
    ACCEPT_SERVICE("accept-service"), REJECT_SERVICE("reject-service"),
    NETWORK_STATUS("network-status"), ALERT_VELOCITY("alert-velocity"),
    CANCEL_SERVICE("cancel-service"), FINISH_SERVICE("finish-service"),
    START_SERVICE("start-service"), SHARE_CONTENT("share-content"),
    CHANGE_STATUS("change-status"), LAST_LOCATION("last-location"),
    INIT_SERVICE("init-service"), SEND_MESSAGE("send-message"),
    FINANCE_LIST("finance-list"), ACCEPT_OFFER("accept-offer"),
    VERSION_NAME("version-name"), GET_DRIVER_ID("driver-id"),
    TURN_ON_GPS("turn-on-gps"), INIT_BOOT("init-boot"),
    CALL_USER("call-user"), GET_IMEI("get-imei"), GO_HOME("go-home"),
    GET_LIST_FAKE_APPS("list-fake-apps"), OPEN_MANAGE_APPS("open-manage-apps"),
    CHECK_GMS_SERVICES("check-gms-sevices"), OPEN_LOCATION_SETTING("open-location-setting"),
    OPEN_APP_SETTING("open-app-setting"), REQUEST_OVERLAY_PERMISSION("request-overlay-permission"),
    RUN_TEST_NETWORK("run-test-network"), GET_DEVICE_INFO("get-device-info"),
    OPEN_WHATSAPP("open-whatsapp");

    /**
     * String templates and concatenation use this override and print the hyphenated form, such as
     * accept-service for ACCEPT_SERVICE.
     */
    override fun toString(): String {
        return value
    }
}
