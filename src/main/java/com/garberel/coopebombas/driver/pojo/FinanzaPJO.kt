package com.garberel.coopebombas.driver.pojo

/**
 * One finance entry from the server. No field is read here, so each one is kept as sent and
 * reaches Dart unchanged.
 */
class FinanzaPJO : LinkedHashMap<String, Any?>()
