/*
 * Sends a handled exception to Firebase Crashlytics under the caller's tag, using
 * KeysManager.GetPlaca() as user id when it is non-null. If reporting itself fails, the error is
 * only logged locally.
 */
package com.garberel.coopebombas.driver.utils

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

object Crashlytics {

    private const val TAG = "@Crashlytics"

    fun log(tag: String, exception: Throwable) {
        try {
            FirebaseCrashlytics.getInstance().apply {
                setCrashlyticsCollectionEnabled(true)
                KeysManager.GetPlaca()?.let { setUserId(it) }
                setCustomKey("TAG", tag)
            }.recordException(exception)
        } catch (e: Exception) {
            Log.e("$TAG@@log", e.message.toString(), e)
        }
    }

}
