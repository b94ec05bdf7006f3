/*
 * The hosts around the app, under Robolectric: Android starts MainActivity and the services the app
 * starts, keeps the clock and the GPS, delivers broadcasts and shows notifications; Dart sends
 * commands and hears what native invokes; the dispatch server publishes to the broker. No logic of
 * the app is here. Used by example/run and by the tests.
 */
package com.garberel.coopebombas.driver.example

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebView
import com.garberel.coopebombas.driver.MainActivity
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowJsResult
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

data class NativeCall(val channel: String, val method: String, val arguments: Any?)

class Device(private val out: (String) -> Unit = {}) {
    val app: Application = RuntimeEnvironment.getApplication()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    val nativeCalls = mutableListOf<NativeCall>()
    val services = LinkedHashMap<String, ServiceController<out Service>>()
    val views = HashMap<Int, PlatformView>()
    val notifications = HashMap<Int, String>()
    private var toasts = 0
    private var inBackground = false
    private var overLockScreen = false
    private val keyguard = app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    private val dialogs = HashMap<JsResult, String>()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    init {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // a phone with 4 GB of RAM (1.5 GB free) and 57.9 GB of storage (20.3 GB free), in 4 KB blocks
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 3L shl 29 })
        Environment.getDataDirectory().mkdirs()
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 15178137, 5321523, 5321523)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        // the phone's own screens and apps; starting an activity that none of them handles fails
        shadowOf(app).checkActivities(true)
        for ((pkg, action, scheme) in INSTALLED) {
            val component = ComponentName(pkg, "$pkg.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                if (action == Intent.ACTION_MAIN) addCategory(Intent.CATEGORY_HOME)
                scheme?.let { addDataScheme(it) }
            })
        }
        installApp("com.lexa.fakegps", "Fake GPS Location", arrayOf("android.permission.ACCESS_MOCK_LOCATION"))
        installApp("com.truedevelopersstudio.autoclicker", "Auto Clicker", emptyArray(), accessibilityCapabilities = 32)
        controller = Robolectric.buildActivity(MainActivity::class.java)
        activity = controller.get()
        activity.messenger.dartListener = { channel, method, arguments ->
            nativeCalls += NativeCall(channel, method, arguments)
            out("dart <- [$channel] $method: $arguments")
        }
        controller.setup()
        settle()
    }

    /** Dart sends a command and waits for its answer; "(no answer)" when none comes in time. */
    fun call(method: String, args: Any? = null, channel: String = "driver", timeoutMs: Long = 15000): Any? {
        var answer: Any? = NO_ANSWER
        activity.messenger.callNative(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = NOT_IMPLEMENTED }
        })
        val end = System.currentTimeMillis() + timeoutMs
        while (answer === NO_ANSWER && System.currentTimeMillis() < end) step(20)
        settle()
        return answer
    }

    /** ms pass on the device clock and on the wall clock, so the network threads run meanwhile. */
    fun waitMs(ms: Long) {
        var left = ms
        while (left > 0) {
            val slice = minOf(left, 100)
            step(slice)
            left -= slice
        }
    }

    /** Waits until [done] holds or [timeoutMs] pass. */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) step(50)
        return done()
    }

    fun location(lat: Double, lon: Double, speed: Float = 0f) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            this.speed = speed
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(locationManager).simulateLocation(fix)
        settle()
    }

    fun setGps(enabled: Boolean) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
        settle()
    }

    /** The default network changes to "wifi", "mobile" or "none"; the registered callbacks hear of it. */
    fun network(kind: String) {
        System.setProperty("robolectric.notifyCapabilityChanges", "false")
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork
        val transport = mapOf("wifi" to NetworkCapabilities.TRANSPORT_WIFI, "mobile" to NetworkCapabilities.TRANSPORT_CELLULAR)[kind]
        shadowOf(connectivity).setNetworkCapabilities(network, transport?.let { type ->
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(type) }
        })
        for (callback in shadowOf(connectivity).networkCallbacks) {
            if (transport == null) callback.onLost(network!!) else callback.onAvailable(network!!)
        }
        settle()
    }

    /** The system hands the activity the result of a screen it opened for [request]. */
    fun result(request: Int, code: Int) {
        shadowOf(activity).callOnActivityResult(request, code, null)
        settle()
    }

    /** The page in web view [id] raises an alert or confirm dialog; prints how Dart answers it. */
    fun pageDialog(id: Int, kind: String, text: String) {
        val webView = views[id]!!.getView() as WebView
        val result = ReflectionHelpers.callConstructor(JsResult::class.java, ReflectionHelpers.ClassParameter(
            JsResult.ResultReceiver::class.java, JsResult.ResultReceiver { dialogs.remove(it)?.let { kind -> out("page $kind confirmed") } }))
        dialogs[result] = kind
        val chrome = shadowOf(webView).webChromeClient
        if (kind == "alert") chrome.onJsAlert(webView, webView.url, text, result) else chrome.onJsConfirm(webView, webView.url, text, result)
        settle()
    }

    /** A page from [origin] in web view [id] asks for the camera; prints whether it is granted. */
    fun pagePermission(id: Int, origin: String): Boolean? {
        var granted: Boolean? = null
        val webView = views[id]!!.getView() as WebView
        shadowOf(webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>?) { granted = true }
            override fun deny() { granted = false }
        })
        out("permission for $origin: ${if (granted == true) "granted" else "denied"}")
        return granted
    }

    /** The system sends AlarmReceiver an action; "alarm" fires the alarm the app has scheduled. */
    fun broadcast(action: String) {
        if (action == "alarm") {
            val alarmManager = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            val alarm = alarmManager.peekNextScheduledAlarm()
            if (alarm == null) out("no alarm scheduled") else alarmManager.fireAlarm(alarm)
        } else {
            app.sendBroadcast(Intent(action))
        }
        settle()
    }

    /** The dispatch server publishes [payload] on [topic]. */
    fun publish(topic: String, payload: String) {
        val server = MqttClient(System.getProperty("driver.mqtt.broker"), "dispatch-" + System.nanoTime(), MemoryPersistence())
        server.connect()
        server.publish(topic, payload.toByteArray(), 0, false)
        server.disconnect()
        server.close()
    }

    /** Dart creates a platform view, as the engine does for a platform-view widget. */
    fun createView(type: String, id: Int): PlatformView? {
        val view = activity.platformViewRegistry.createView(type, id, null)
        if (view != null) views[id] = view
        out(if (view == null) "no view factory $type" else "view $type #$id: ${view.getView().javaClass.simpleName}")
        settle()
        return view
    }

    /** Installs an app with its label, the permissions it asks for and, if given, an enabled accessibility service. */
    fun installApp(pkg: String, label: String, permissions: Array<String>, flags: Int = 0, accessibilityCapabilities: Int? = null) {
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.flags = flags }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = info
            requestedPermissions = permissions
        })
        shadowOf(app.packageManager).setApplicationIcon(pkg, BitmapDrawable(app.resources, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        if (accessibilityCapabilities == null) return
        val service = AccessibilityServiceInfo()
        ReflectionHelpers.setField(service, "mCapabilities", accessibilityCapabilities)
        ReflectionHelpers.setField(service, "mResolveInfo", ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = pkg; name = "$pkg.Service"; applicationInfo = info }
        })
        val accessibility = shadowOf(app.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
        accessibility.setEnabledAccessibilityServiceList(
            (app.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK) + service)
    }

    /** The driver leaves the app: the activity is stopped and the process is no longer in the foreground. */
    fun background() {
        controller.pause().stop()
        setForeground(false)
        settle()
    }

    /** The screen locks. */
    fun lock() {
        shadowOf(keyguard).setKeyguardLocked(true)
        settle()
    }

    /** Android hands a start of this singleTop activity to the running one: onNewIntent, then resumed in the foreground. */
    private fun bringToFront(intent: Intent) {
        if (inBackground) controller.newIntent(intent).restart().start() else controller.pause().newIntent(intent)
        controller.resume()
        setForeground(true)
    }

    private fun setForeground(foreground: Boolean) {
        inBackground = !foreground
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply {
                importance = if (foreground) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
            }))
    }

    /** The user comes back to the app from another screen. */
    fun back() {
        controller.pause().stop().restart().start().resume()
        settle()
    }

    fun close() {
        for (service in services.values.reversed()) service.destroy()
        services.clear()
        controller.pause().stop().destroy()
    }

    private fun step(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    /** Runs what is due now, starts and stops the services the app asked for, shows what changed. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            out("activity: ${describe(intent)}")
            if (intent.component?.className == MainActivity::class.java.name) bringToFront(intent)
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component?.className ?: break
            if (isBound(intent.component!!)) {
                out("service bound: $name")
                continue
            }
            out("service started: $name")
            val service = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, services.size)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            val name = intent.component?.className ?: break
            services.remove(name)?.let {
                out("service stopped: $name")
                it.destroy()
            }
        }
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setServices(services.keys.map { name ->
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, name) }
        })
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (shown in notificationManager.activeNotifications) {
            val text = shown.notification.extras.getCharSequence("android.text").toString()
            if (notifications.put(shown.id, text) != text) out("notification ${shown.id}: $text")
        }
        if (!overLockScreen && keyguard.isKeyguardLocked && shadowOf(activity).showWhenLocked) {
            overLockScreen = true
            out("activity shows over the lock screen")
        }
        // Robolectric keeps a cancelled dialog's answer to itself
        dialogs.keys.filter { Shadow.extract<ShadowJsResult>(it).wasCancelled() }.forEach { out("page ${dialogs.remove(it)} cancelled") }
        while (toasts < ShadowToast.shownToastCount()) out("toast: " + ShadowToast.getTextOfLatestToast().also { toasts++ })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A service bound through Robolectric's real bound services, which Robolectric lists as started too. */
    private fun isBound(component: ComponentName): Boolean {
        val bound = ReflectionHelpers.getField<Any>(shadowOf(ShadowInstrumentation.getInstrumentation()), "realBoundServices")
        return ReflectionHelpers.getField<Map<ComponentName, Any>>(bound, "records").containsKey(component)
    }

    private fun describe(intent: Intent): String =
        listOfNotNull(intent.action, intent.component?.shortClassName, intent.dataString, intent.`package`,
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { "chooser of " + describe(it) })
            .joinToString(" ")

    companion object {
        /** Apps on this phone: package, an action it handles and the data scheme, if any. */
        val INSTALLED = listOf(
            Triple("com.android.settings", Settings.ACTION_LOCATION_SOURCE_SETTINGS, null),
            Triple("com.android.settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package"),
            Triple("com.android.settings", Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package"),
            Triple("com.android.settings", Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, null),
            Triple("com.android.launcher", Intent.ACTION_MAIN, null),
            Triple("android", Intent.ACTION_CHOOSER, null),
            Triple("com.android.vending", Intent.ACTION_VIEW, "market"),
            Triple("com.google.android.apps.maps", Intent.ACTION_VIEW, "google.navigation"),
            Triple("com.whatsapp", Intent.ACTION_VIEW, "https"))

        val NO_ANSWER = "(no answer)"
        val NOT_IMPLEMENTED = "(not implemented)"
    }
}
