/*
 * Names two network checks: downloading a file and pinging.
 */
package com.garberel.coopebombas.driver.utils

enum class NetworkTestAttempts {
    DOWNLOAD_FILE, PING
}
