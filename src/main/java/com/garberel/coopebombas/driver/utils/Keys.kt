package com.garberel.coopebombas.driver.utils

object Keys {
    /**
     * ISDEBUG is false, so every conditional below takes its first branch; both branches currently
     * hold the same value.
     */
    private const val ISDEBUG = false

    /********************* Mqtt  */
    val MQTT_BROKER_URL = System.getProperty("driver.mqtt.broker") ?:
        if (!ISDEBUG) "tcp://broker.example:8892" else "tcp://broker.example:8892"
    const val RABBIT_CONNECTION_LOST = "RABBIT_CONNECTION_LOST"
    const val RECEIVE_BROADCAST_CHANNEL = 198736
    val MQTT_USERNAME = if (!ISDEBUG) "mqadmin" else "mqadmin"
    val MQTT_PASSWORD = if (!ISDEBUG) "MQTT_PASSWORD_PLACEHOLDER" else "MQTT_PASSWORD_PLACEHOLDER"

    /********************* Topics MQTT  */
    const val TIME_QS0_SUSCRIBE = 30000L

    const val TIMEOUT = 20000

    /********************** SHARE PREFERENCE  */
    const val PREF_NAME_CONF = "com.btp.coopebombas.driver"

    /*
    Nombre del cooperativa
*/
    const val COMPANY_NAME = ""
    /*
    Nombre que se muestra en la app
     */
    const val COMPANY_NAME_DISPLAY = "Soy Coopebombas"

    /*
    Telefono a central
     */
    const val CENTRAL_WA_PHONE = "573000000000"

    /********************** Keys Shared Preference  */
    const val KEY_PLACA = "PLACA"
    const val KEY_LONGITUD = "LONGITUD"
    const val KEY_LATITUD = "LATITUD"
    const val KEY_IMEI = "IMEI"
    const val KEY_VELOCIDAD = "VELOCIDAD"
    const val KEY_STATUS = "VEHICLE_STATUS"
    const val KEY_PREVIOUS_STATUS = "VEHICLE_PREVIOUS_STATUS"
    const val KEY_CONDUCTOR_ID = "CONDUCTOR_ID"
    const val KEY_TIPO_SERVICIO_ID = "TIPO_SERVICIO_ID"
    const val KEY_SRA = "SRA"
    const val KEY_AREA = "AREA"
    /**
     * The stored key is "SHIFT_ZONE_ID", not the constant's name; existing preferences depend on
     * the string, so changing it loses saved values.
     */
    const val KEY_ACOPIO_ID = "SHIFT_ZONE_ID"
    const val KEY_AUTH_STATUS = "VEHICLE_AUTH_STATUS"
    const val KEY_RESUME_MANAGER_APPS = "RESUME_MANAGER_APPS"
    const val KEY_SERVICE_STATUS = "SERVICE_STATUS"
    const val KEY_SERVICE_REQUEST_TYPE = "SERVICE_REQUEST_TYPE"
    const val KEY_SERVICE_ID = "SERVICE_ID"
    const val KEY_SERVICE_ID_FINALIZE = "SERVICE_ID_FINALIZE"
    /**
     * Same string as RABBIT_CONNECTION_LOST, so both constants name one entry.
     */
    const val KEY_CONNECTION_LOST = "RABBIT_CONNECTION_LOST"
    const val KEY_CODIGO_ACCESO = "CODIGO_ACCESO"
    const val KEY_ALERTA_VELOCIDAD = "ALERTA_VELOCIDAD"
    const val KEY_INIT_BOOT = "INIT_BOOT"

    /************* Timers  */
    // cada tiempo fijo se envia la ubicacion
    const val TIME_LOCATION = 10000

    // cada tiempo fijo se le envia el estado al servidor
    const val TIME_REPORT_STATUS = TIME_LOCATION.toLong()

    // cada tiempo fijo verificar si es necesario enviar un estado diferente
    const val TIME_CHECK_STATUS = 1000

    // Time out para confirmar una oferta
    const val TIME_NEW_SERVICE = 10000

    // Time out mientras se espera la aceptacion al el servicio
    const val TIME_CONFIRMACION_SERVICIO = 10000
    const val TIME_NEW_OFFER = 15000
    const val TIME_SPLASH = 3000

    /**************** TOPIC NOTIFICACIONES  */
    const val NOTIFICATIONS_TOPIC = "notificationMessage"
    const val PLATE_NOTIFICATIONS_TOPIC = "-notificationMessagePlate"
    const val FINANCES_TOPIC = "-finances"
    const val SCHEDULED_TOPIC = "-scheduled"
    const val OFFER_TOPIC =
        "offer"
    const val BROADCAST_TOPIC = "broadcast"
    /**
     * 32844 and 23943 differ; when both are passed to notify, keeping them distinct stops one
     * notification replacing the other.
     */
    const val NOTIFICATION_ID = 32844

    /**************** TOPIC Acopios  */
    const val SHIFT_ZONE_TOPIC = "nextShift"

    /**************** NOTIFICATION CHANEL  */
    const val NOTIFICATION_CHANEL_OPEN_APP = "89CD8"
    const val NOTIFICATION_GLOBAL_ID = 23943
}
