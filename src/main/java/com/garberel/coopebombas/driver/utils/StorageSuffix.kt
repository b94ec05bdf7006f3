/*
 * Unit names that PhoneManager stores, via name, beside each scaled amount.
 */
package com.garberel.coopebombas.driver.utils

enum class StorageSuffix {
    KB,
    MB,
    GB
}
