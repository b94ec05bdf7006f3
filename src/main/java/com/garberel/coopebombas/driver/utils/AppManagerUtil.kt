/*
 * Finds installed apps that can fake the device location, or that run accessibility services
 * matching auto-clicker patterns, and reports them to Flutter over a MethodChannel. The report is
 * a JSON list holding each app's package id, label and PNG icon in Base64. getListOfMaliciousApps
 * fills one shared list by running the location scan and then the accessibility scan, so location
 * hits come first in the JSON. Each scan keeps an app only when its lowercased label contains an
 * entry from that scan's keyword list. startActivityManageApplicationsSettings opens the system
 * app list so the user can act on the findings.
 */
package com.garberel.coopebombas.driver.utils

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.accessibility.AccessibilityManager

import com.fasterxml.jackson.databind.ObjectMapper

import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream

object AppManagerUtil {

    const val TAG = "@AppManagerUtil"

    const val PERMISSION_FAKE_GPS = "android.permission.ACCESS_MOCK_LOCATION"
    /**
     * Lowercase substrings matched against lowercased app labels; the repeated "mock location"
     * entry changes nothing because matching stops at the first hit.
     */
    val fakeGPSListOfNameKeys = listOf(
        "fake gps",
        "simulador gps",
        "location gps",
        "ubicacion falsa",
        "mock location",
        "fgl pro",
        "ubicación falso",
        "gps fake",
        "location fake",
        "fake location",
        "gps location",
        "fakegps",
        "floater",
        "fly gps",
        "gps joystick",
        "ubicación falsa",
        "mock fgps",
        "mock location",
        "mock gps",
        "gps emulator",
        "emulator gps"
    )

    private const val CAPABILITY_AUTO_CLICK = 32
    private const val CAPABILITY_SWIPE = 33
    private const val CAPABILITY_ENHANCED_WEB = 41

    val autoClickerListOfCapabilities = listOf(
        CAPABILITY_AUTO_CLICK,
        CAPABILITY_SWIPE,
        CAPABILITY_ENHANCED_WEB
    )

    val autoClickersListOfNameKeys = listOf(
        "auto",
        "clic",
        "swipe",
    )

    data class AppMaliciousDTO(
        val id: String,
        val name: String,
        val icon: String
    )

    /**
     * Records the visit in KeysManager before launching the settings screen in a new, cleared
     * task, and answers "ok" at once rather than when the user comes back.
     */
    fun startActivityManageApplicationsSettings(context: Context, result: MethodChannel.Result) {
        val intent = Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        KeysManager.setResumeMainActivityFromManagerApps(true)
        context.startActivity(intent)
        result.success("ok")
    }

    /**
     * Any exception from either scan makes the whole call answer "FAIL" instead of a partial list,
     * for example a package that cannot be looked up or an icon that cannot be converted. A
     * package that matches in both scans appears twice.
     */
    fun getListOfMaliciousApps(context: Context, result: MethodChannel.Result) {
        try {
            val listOfMaliciousApp = mutableListOf<AppMaliciousDTO>()
            getFakeLocationApps(context, listOfMaliciousApp)
            getAutoClickerApps(context, listOfMaliciousApp)
            result.success(ObjectMapper().writeValueAsString(listOfMaliciousApp))
        } catch (e: Exception) {
            Crashlytics.log(TAG, e)
            Log.e(TAG, e.message, e)
            result.success("FAIL")
        }
    }

    private fun getFakeLocationApps(mainActivity: Context, outList: MutableList<AppMaliciousDTO>) {

        val packageManager = mainActivity.packageManager
        val packages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA)
        for (i in packages.indices) {
            // Permissions are fetched in a second lookup per package, since the first listing only
            // asked for metadata.
            val packageInfo = packageManager.getPackageInfo(
                packages[i].packageName,
                PackageManager.GET_PERMISSIONS
            )
            val requestedPermissions = packageInfo.requestedPermissions ?: continue
            val hasFakeGPSPermission = requestedPermissions.contains(PERMISSION_FAKE_GPS)

            // Skips both preinstalled apps and updated preinstalled apps; the mask test is
            // evaluated first because the infix and binds tighter than ==.
            val isNonSystemApp =
                packageInfo.applicationInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
            if (hasFakeGPSPermission && isNonSystemApp) {
                val id = packages[i].packageName
                val name =
                    packageManager.getApplicationLabel(packages[i].applicationInfo).toString()
                val icon = packageManager.getApplicationIcon(id)
                val iconB64 = appIconToBase64(icon)

                // return@breakLabel leaves the run block after the first matching keyword, so an
                // app is added at most once per scan.
                run breakLabel@{
                    fakeGPSListOfNameKeys.forEach { keyword ->
                        if (name.toLowerCase().contains(keyword)) {
                            // A null icon string throws here, and getListOfMaliciousApps turns
                            // that into "FAIL".
                            outList.add(AppMaliciousDTO(id, name, iconB64!!))
                            return@breakLabel
                        }
                    }
                }
            }
        }

        Log.d(TAG, ":: GET FAKE LOCATION (${outList.size}) ::")

    }

    private fun getAutoClickerApps(mainActivity: Context, outList: MutableList<AppMaliciousDTO>) {

        // Size before this scan, so the log reports only what this scan added.
        val maliciousAppsBefore = outList.size
        val packageManager = mainActivity.packageManager
        val accessibilityManager =
            mainActivity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Only enabled services that declare generic feedback are returned.
        val runningServices =
            accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC)

        for (accessibilityService in runningServices) {

            // The whole capabilities value must equal one of the listed numbers, so a value of 34
            // is skipped even though it contains the 32 bit.
            if (accessibilityService.capabilities !in autoClickerListOfCapabilities) {
                continue
            }

            val serviceInfo = accessibilityService.resolveInfo.serviceInfo

            val id = serviceInfo.packageName
            val name =
                packageManager.getApplicationLabel(serviceInfo.applicationInfo).toString()
            val icon: Drawable = packageManager.getApplicationIcon(id)
            val iconB64: String? = appIconToBase64(icon)

            run breakLabel@{
                autoClickersListOfNameKeys.forEach { keyword ->
                    if (name.toLowerCase().contains(keyword)) {
                        outList.add(AppMaliciousDTO(id, name, iconB64!!))
                        return@breakLabel
                    }
                }
            }
        }

        Log.d(TAG, ":: GET AUTO CLICKERS (${outList.size - maliciousAppsBefore}) :: ")

    }

    /**
     * Returns null when conversion fails, for example when createBitmap rejects a drawable with no
     * intrinsic size. The quality argument has no effect on lossless PNG, and NO_WRAP keeps the
     * string on one line for the JSON.
     */
    private fun appIconToBase64(icon: Drawable): String? {
        return try {
            val bitmap = appIconToBitmap(icon)
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            print(e)
            null
        }
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn at its intrinsic
     * size onto a new ARGB_8888 bitmap, and setBounds must come before draw so the drawable fills
     * the canvas.
     */
    fun appIconToBitmap(icon: Drawable): Bitmap {

        if (icon is BitmapDrawable) {
            return icon.bitmap
        }

        val bitmap = Bitmap.createBitmap(
            icon.intrinsicWidth,
            icon.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        icon.setBounds(0, 0, canvas.width, canvas.height)
        icon.draw(canvas)

        return bitmap

    }

}
