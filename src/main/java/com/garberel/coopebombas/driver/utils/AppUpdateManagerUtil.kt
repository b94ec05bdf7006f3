/*
 * Runs the Play in-app update flow for MainActivity and always requests an IMMEDIATE update.
 * runDelayCheckUpdateAvailable starts a check after a short delay, and checkUpdateInProgress
 * resumes an update the app already started. Both pass the AppUpdateInfo to the same start call,
 * tagged with REQUEST_IN_APP_UPDATE. checkUpdateResult maps the returned code: a cancel shuts down
 * the MQTT services, the alarm and the activity, while a failure only shows a toast.
 */
package com.garberel.coopebombas.driver.utils

import android.app.Activity
import android.widget.Toast

import com.garberel.coopebombas.driver.MainActivity
import com.garberel.coopebombas.driver.mqtt.MQTTUtils
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppUpdateManagerUtil
private constructor(val mainActivity: MainActivity) {

    private val updateManager = AppUpdateManagerFactory.create(mainActivity)

    companion object {
        const val TAG = "@AppUpdateManager"
        const val TIME_DELAY_RUN_CHECK_UPDATES: Long = 1500
        const val REQUEST_IN_APP_UPDATE: Int = 2_907_123

        fun create(activity: MainActivity): AppUpdateManagerUtil {
            return AppUpdateManagerUtil(activity)
        }
    }

    // Waits 1500 ms on the main thread before querying Play, and returns this so the call can be
    // chained after create; any exception in the check goes to Crashlytics.
    fun runDelayCheckUpdateAvailable(): AppUpdateManagerUtil {

        GlobalScope.launch(Dispatchers.Main) {
            try {
                delay(TIME_DELAY_RUN_CHECK_UPDATES)
                checkUpdateAvailable()
            } catch (e: Exception) {
                Crashlytics.log(TAG, e)
            }
        }

        return this

    }

    // Starts the immediate flow again when Play reports an update triggered by the app is still in
    // progress, so an unfinished update is shown once more.
    fun checkUpdateInProgress() {
        updateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                startOrResumeUpdateForResult(appUpdateInfo)
            }
        }
    }

    fun checkUpdateAvailable() {
        updateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                startOrResumeUpdateForResult(appUpdateInfo)
            }
        }
    }

    // Only a cancel and an in-app update failure are handled; RESULT_OK and any other code do
    // nothing.
    fun checkUpdateResult(resultCode: Int) {
        when (resultCode) {
            Activity.RESULT_CANCELED -> {
                whenUserCanceledUpdate()
            }
            ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                whenUpdateFailed()
            }
        }
    }

    private fun startOrResumeUpdateForResult(updateInfo: AppUpdateInfo) {
        updateManager.startUpdateFlowForResult(
            updateInfo, AppUpdateType.IMMEDIATE,
            mainActivity, REQUEST_IN_APP_UPDATE
        )
    }

    // Because the update is required, declining stops both MQTT services and the alarm before
    // closing the activity.
    private fun whenUserCanceledUpdate() {
        showLongToast("Actualización requerida")
        MQTTUtils.stopMQTTService(mainActivity.applicationContext)
        MQTTUtils.stopMqttServiceDisconnected(mainActivity.applicationContext)
        Utility.cancelAlarm(mainActivity.applicationContext)
        mainActivity.finish()
    }

    private fun whenUpdateFailed() {
        showLongToast("Error intentando actualizar")
    }

    private fun showLongToast(message: String) {
        Toast.makeText(mainActivity, message, Toast.LENGTH_LONG).show()
    }

}
