/*
 * Hosts the Flutter engine and links Dart with the native side. onCreate sets up the preferences
 * context, two plugins, the "driver" method channel and an EventBus subscription, in that order.
 * Dart's commands reach onMethodCall, which hands each to an MQTT or utility helper that answers
 * through its MethodChannel.Result. Traffic the other way goes through the channel as invokeMethod
 * calls carrying JSON. It starts from EventBus events, activity results and the resume check.
 * Every path that invokes the channel needs onCreate to have run first.
 */
package com.garberel.coopebombas.driver

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import com.garberel.coopebombas.driver.enums.CommandName
import com.garberel.coopebombas.driver.enums.VehicleStatus
import com.garberel.coopebombas.driver.mqtt.MQTTCommand
import com.garberel.coopebombas.driver.mqtt.MQTTSessionPublish
import com.garberel.coopebombas.driver.mqtt.MQTTStatusPublish
import com.garberel.coopebombas.driver.mqtt.MQTTUtils
import com.garberel.coopebombas.driver.pojo.AnswerPJO
import com.garberel.coopebombas.driver.pojo.FinanzaPJO
import com.garberel.coopebombas.driver.pojo.NotificationPJO
import com.garberel.coopebombas.driver.pojo.OfferPJO
import com.garberel.coopebombas.driver.pojo.ProviderStatusPJO
import com.garberel.coopebombas.driver.pojo.RabbitConnection
import com.garberel.coopebombas.driver.pojo.ShiftZoneUpdate
import com.garberel.coopebombas.driver.services.MQTTService
import com.garberel.coopebombas.driver.utils.AppManagerUtil
import com.garberel.coopebombas.driver.utils.AppUpdateManagerUtil
import com.garberel.coopebombas.driver.utils.GpsUtils
import com.garberel.coopebombas.driver.utils.JSONObjectMapper
import com.garberel.coopebombas.driver.utils.KeysManager
import com.garberel.coopebombas.driver.utils.MobileStatus
import com.garberel.coopebombas.driver.utils.PhoneManager
import com.garberel.coopebombas.driver.utils.TestNetwork
import com.garberel.coopebombas.driver.utils.TestNetworkResult
import com.garberel.coopebombas.driver.utils.Utility
import com.garberel.coopebombas.driver.views.CallWebViewPlugin
import com.zalvifen.taximeter.TaximeterPlugin
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The start: registers the plug-ins, answers Dart's commands on channel "driver" and forwards to
 * Dart what the app posts on EventBus.
 */
class MainActivity : FlutterActivity(), MethodChannel.MethodCallHandler {

    companion object {
        const val PARAM_INTENT = "pendingIntent"
        private const val CHANNEL = "driver"
        /**
         * Key of the start-intent extra whose serializable value is replayed to onEvent as if it
         * had come over the bus.
         */
        private const val WAKE_UP = "soycoopebombas-app-wakeup"
    }

    /**
     * Assigned in onCreate; an event or result reaching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private lateinit var appUpdateManager: AppUpdateManagerUtil

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs first because the KeysManager reads and writes below need this context.
        KeysManager.SetSharedPreferencesContext(applicationContext)
        TaximeterPlugin.registerWith(registrarFor(TaximeterPlugin::class.java.name))
        CallWebViewPlugin.registerWith(registrarFor(CallWebViewPlugin::class.java.name))
        channel = MethodChannel(messenger, CHANNEL)
        channel.setMethodCallHandler(this)
        EventBus.getDefault().register(this)
        // create and runDelayCheckUpdateAvailable chain, so the kept object is the one scheduled
        // to check.
        appUpdateManager = AppUpdateManagerUtil.create(this).runDelayCheckUpdateAvailable()
        // Runs after the channel exists, since the replayed event is forwarded to Dart.
        sendWakeUp(intent)
        if (Utility.isDeviceLocked(this)) Utility.unlockScreen(window, this)
    }

    // Alive, the activity already heard the wake-up on the bus: it only shows over the lock screen.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Utility.isDeviceLocked(this)) Utility.unlockScreen(window, this)
    }

    override fun onResume() {
        super.onResume()
        appUpdateManager.checkUpdateInProgress()
        // The flag is cleared before the scan, so later resumes do not repeat it. The scan's
        // answer reaches Dart as a GET_LIST_FAKE_APPS call, because no Dart call is waiting.
        if (KeysManager.isResumeMainActivityFromManagerApps()) {
            KeysManager.setResumeMainActivityFromManagerApps(false)
            AppManagerUtil.getListOfMaliciousApps(this, answerToDart(CommandName.GET_LIST_FAKE_APPS.toString()))
        }
    }

    override fun onDestroy() {
        // Unregistered before super so no event is delivered to a destroyed activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Dart hears whether location is on now, whatever resultCode the settings screen
            // returned.
            Utility.LOCATION_CHECK_ENABLE_REQUEST ->
                channel.invokeMethod(CommandName.TURN_ON_GPS.toString(), Utility.isLocationEnable(this))
            AppUpdateManagerUtil.REQUEST_IN_APP_UPDATE -> appUpdateManager.checkUpdateResult(resultCode)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Matches the method name against each CommandName's text; unknown names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            CommandName.INIT_SERVICE.toString() -> initService(call, result)
            CommandName.LOGOUT_SESSION.toString() -> logoutSession(result)
            CommandName.CHANGE_STATUS.toString() -> changeStatus(call, result)
            CommandName.ACCEPT_SERVICE.toString() -> MQTTCommand.acceptService(call, result)
            CommandName.ACCEPT_OFFER.toString() -> MQTTCommand.acceptOffer(call, result)
            CommandName.ACCEPT_SCHEDULED_SERVICE.toString() -> MQTTCommand.acceptOfferProgrammed(call, result)
            CommandName.START_SERVICE.toString() -> MQTTCommand.startService(call, result)
            CommandName.FINISH_SERVICE.toString() -> MQTTCommand.finishService(call, result)
            CommandName.POSTPONE_SERVICE.toString() -> MQTTCommand.postponeService(call, result)
            CommandName.CANCEL_SERVICE.toString() -> MQTTCommand.cancelService(call, result)
            CommandName.REJECT_SERVICE.toString() -> MQTTCommand.rejectService(call, result)
            CommandName.REJECT_SERVICE_BY_TIME.toString() -> MQTTCommand.rejectServiceByTime(call, result)
            CommandName.SEND_MESSAGE.toString() -> MQTTCommand.sendMessage(call, result)
            CommandName.SEND_MESSAGE_NEAR.toString() -> MQTTCommand.sendMessageNear(call, result)
            CommandName.CALL_USER.toString() -> MQTTCommand.callServiceUser(call, result)
            CommandName.CALL_USER_REJECT.toString() -> MQTTCommand.callRejectServiceUser(call, result)
            CommandName.FINANCE_LIST.toString() -> MQTTCommand.financesList(result)
            CommandName.SCHEDULED_SERVICE.toString() -> MQTTCommand.scheduledServices(result)
            CommandName.ALERT_VELOCITY.toString() -> {
                // The `!!` throws if "value" is absent or null, and no answer is sent.
                KeysManager.SetAlertVelocity(call.argument<Boolean>("value")!!)
                result.success("ok")
            }
            CommandName.VELOCITY_OF_ALERT.toString() -> {
                KeysManager.SetVelocityOfAlert(call.argument<Int>("value")!!)
                result.success("ok")
            }
            CommandName.GET_IMEI.toString() -> Utility.getImei(this, result)
            CommandName.GET_DRIVER_ID.toString() -> Utility.getDriverId(result)
            CommandName.GET_VEHICLE_SERVICE_ID.toString() -> Utility.getVehicleServiceId(result, this)
            CommandName.NETWORK_STATUS.toString() -> Utility.networkStatusProvider(this, result)
            CommandName.LAST_LOCATION.toString() -> Utility.getCurrentLocation(this, result)
            CommandName.NAVIGATION_MAPS.toString() -> Utility.navigateMaps(call, result, this)
            CommandName.OPEN_WHATSAPP.toString() -> Utility.tryLaunchWhatsappMessage(call, result, this)
            CommandName.VIBRATE_SERVICE.toString() -> Utility.vibrateService(this, call, result)
            CommandName.INIT_BOOT.toString() -> Utility.setInitBoot(call, result)
            CommandName.VERSION_NAME.toString() -> Utility.versionName(result)
            CommandName.GET_LIST_FAKE_APPS.toString() -> AppManagerUtil.getListOfMaliciousApps(this, result)
            CommandName.OPEN_MANAGE_APPS.toString() -> AppManagerUtil.startActivityManageApplicationsSettings(this, result)
            // The answer is sent from the callback, possibly after this method has returned.
            CommandName.TURN_ON_GPS.toString() -> GpsUtils(this).turnGPSOn { result.success(it) }
            CommandName.CHECK_GMS_SERVICES.toString() -> result.success(Utility.isGooglePlayAvailable(this))
            CommandName.OPEN_LOCATION_SETTING.toString() ->
                openScreen(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), result)
            CommandName.OPEN_APP_SETTING.toString() -> openScreen(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)), result)
            CommandName.REQUEST_OVERLAY_PERMISSION.toString() -> openScreen(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")), result)
            CommandName.GO_HOME.toString() ->
                openScreen(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), result)
            CommandName.SHARE_CONTENT.toString() -> {
                // title and content are passed as given and may be null.
                Utility.shareContent(this, call.argument("content"), call.argument("title"))
                result.success("ok")
            }
            CommandName.GET_DEVICE_INFO.toString() ->
                result.success(JSONObjectMapper.serialize(PhoneManager.createDeviceInfo(this)))
            CommandName.RUN_TEST_NETWORK.toString() -> {
                // "ok" only means the test began; its outcome arrives later through onEvent as a
                // TestNetworkResult.
                TestNetwork.runTestNetworkSpeed(this)
                result.success("ok")
            }
            else -> result.notImplemented()
        }
    }

    private fun initService(call: MethodCall, result: MethodChannel.Result) {
        // Credentials are stored before login, for the login step to read. area comes as any
        // Number from Dart and is stored as Long; absent stays null.
        KeysManager.SetPlaca(call.argument("placa"))
        KeysManager.SetCodigoAcceso(call.argument("codigoAcceso"))
        KeysManager.SetImei(call.argument("imei"))
        KeysManager.SetArea(call.argument<Number>("area")?.toLong())
        // The two callbacks can run off the main thread, so each answers on the UI thread, where
        // Flutter expects results.
        MQTTUtils.initClientMqttConnectionLogin(this, {
            runOnUiThread {
                MobileStatus.setAuthStatus(true)
                // The MQTT service starts only after a successful login, with auth status already
                // set.
                startService(Intent(this, MQTTService::class.java))
                result.success(true)
            }
        }, {
            runOnUiThread { result.success(false) }
        })
    }

    private fun logoutSession(result: MethodChannel.Result) {
        // One lambda serves as both the success and the failure callback, so the local sign-out
        // happens even when the logout publish fails.
        val signOut: () -> Unit = {
            runOnUiThread {
                MobileStatus.setAuthStatus(false)
                MQTTUtils.stopMQTTService(this)
                Utility.cancelAlarm(this)
                result.success("ok")
            }
        }
        // The `!!` throws when no access code or plate is stored, for example before any
        // initService.
        MQTTSessionPublish.logout(KeysManager.GetCodigoAcceso()!!, KeysManager.GetPlaca()!!, signOut, signOut)
    }

    private fun changeStatus(call: MethodCall, result: MethodChannel.Result) {
        // The numeric status is turned into its description before it is stored.
        MobileStatus.setStatus(VehicleStatus.getStatusDescription(call.argument<Int>("status")!!))
        // acopioId is kept only when present.
        call.argument<Number>("acopioId")?.let { KeysManager.setAcopioId(it.toLong()) }
        // hasArgument tells an absent key from an explicit null; a null that Dart sends is stored.
        if (call.hasArgument("requestType")) KeysManager.setServiceRequestType(call.argument("requestType"))
        MQTTStatusPublish.reportStatus()
        result.success("ok")
    }

    private fun openScreen(intent: Intent, result: MethodChannel.Result) {
        // NEW_TASK lets the settings or home screen open in its own task. If no app handles the
        // intent, startActivity throws before Dart is answered.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        result.success("ok")
    }

    /** A result that hands a handler's answer to Dart as a call of its own. */
    private fun answerToDart(method: String) = object : MethodChannel.Result {
        // The handler's answer becomes a Dart call named by method; notImplemented is dropped.
        override fun success(result: Any?) = channel.invokeMethod(method, result)
        override fun notImplemented() {}
    }

    private fun sendWakeUp(intent: Intent?) {
        // The extra is removed, so a later read of the same intent does not replay the event.
        val wakeUp = intent?.getSerializableExtra(WAKE_UP) ?: return
        intent.removeExtra(WAKE_UP)
        // Called directly, synchronously, not posted on the bus.
        onEvent(wakeUp)
    }

    /**
     * MAIN thread mode delivers events on the main thread, where the channel is invoked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: Any) {
        // Types outside these branches are ignored.
        when (event) {
            is RabbitConnection -> {
                // The stored flag is the inverse of isConnected.
                KeysManager.setConnectionLost(!event.isConnected)
                toDart(event)
            }
            is List<*> -> {
                // Offers come from <plate>-scheduled and finances from <plate>-finances; an empty
                // list can be either, so both hear of it.
                if (event.firstOrNull() !is FinanzaPJO) toDart(event, CommandName.SCHEDULED_SERVICE.toString())
                // A list of OfferPJO goes only to SCHEDULED_SERVICE, a list of FinanzaPJO only to
                // FINANCE_LIST, and a list led by any other type goes to both.
                if (event.firstOrNull() !is OfferPJO) toDart(event, CommandName.FINANCE_LIST.toString())
            }
            is AnswerPJO, is OfferPJO, is NotificationPJO, is ProviderStatusPJO, is ShiftZoneUpdate,
            is TestNetworkResult -> toDart(event)
        }
    }

    /**
     * The method name defaults to the event's simple class name: a RabbitConnection event becomes
     * invokeMethod("RabbitConnection", json).
     */
    private fun toDart(event: Any, method: String = event.javaClass.simpleName) =
        channel.invokeMethod(method, JSONObjectMapper.serialize(event))
}
