/*
 * Measures the device's connection and reports it only through TestNetworkResult events posted on
 * EventBus. runTestNetworkSpeed starts a SpeedTestSocket download whose listener, on completion,
 * turns the rate into display values with the speed and storage helpers and adds a
 * ConnectionStrength from getConnectionSignalStrength. A download error falls back once to a
 * host-name lookup, tracked by the shared currentAttempt field, before an error is posted.
 */
package com.garberel.coopebombas.driver.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import fr.bmartel.speedtest.SpeedTestSocket
import fr.bmartel.speedtest.SpeedTestReport
import fr.bmartel.speedtest.inter.ISpeedTestListener
import fr.bmartel.speedtest.model.SpeedTestError
import java.net.InetAddress
import java.util.Locale
import org.greenrobot.eventbus.EventBus

object TestNetwork {

    /**
     * The system property driver.test.file, when set, replaces the built-in download address.
     */
    private val TEST_FILE_URL = System.getProperty("driver.test.file") ?: "https://files.example:8097/app/resources/img/100K.iso"

    /**
     * Units are decimal, 1000 per step, so MB is 1_000_000 and GB is 1_000_000_000 bytes.
     */
    private const val KB: Long = 1000
    private const val MB = KB * 1000
    private const val GB = MB * 1000

    /**
     * calculateSignalLevel buckets the RSSI into this many levels, 0 to 2, which
     * getWifiSignalStrength maps to POOR, GOOD and EXCELLENT.
     */
    private const val WIFI_SIGNAL_LEVELS = 3

    /**
     * Shared across runs: the first download error moves it to PING, and nothing here sets it
     * back, so later download errors are posted at once without the lookup.
     */
    private var currentAttempt = NetworkTestAttempts.DOWNLOAD_FILE


    fun runTestNetworkSpeed(context: Context) {
        try {
            val speedTestSocket = buildSpeedTest(context)
            // Only building the socket and starting the thread are inside the try; failures during
            // the download reach the listener's onError, and the result arrives later as a posted
            // event.
            Thread{speedTestSocket.startDownload(TEST_FILE_URL)}.start()
        } catch (ex: Exception) {
            ":: ERROR ::\n $ex".println()
            EventBus.getDefault().post(TestNetworkResult("ERROR => ${ex.message ?: "android: Connectivity@@runTestNetworkSpeed"}", false))
        }
    }

    fun getNetworkInfo(context : Context): NetworkInfo? {
        return (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    }

    /**
     * From Marshmallow, connected means the active network has a Wi-Fi, cellular or Ethernet
     * transport, and missing capabilities give false; older versions use the NetworkInfo flag,
     * with null also giving false.
     */
    fun isConnected(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            val networkCapabilities = connMgr.getNetworkCapabilities(connMgr.activeNetwork) ?: return false

            return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) or
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) or
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            return getNetworkInfo(context)?.isConnected ?: false
        }
    }

    /**
     * Wi-Fi strength comes from the RSSI, mobile strength only from the radio technology; being
     * disconnected, a null NetworkInfo or any other network type gives UNKNOWN.
     */
    fun getConnectionSignalStrength(context: Context): ConnectionStrength {
        if(!isConnected(context)) {
            return ConnectionStrength.UNKNOWN
        }

        return when (getNetworkInfo(context)?.type ?: return ConnectionStrength.UNKNOWN) {
            ConnectivityManager.TYPE_WIFI -> getWifiSignalStrength(context)
            ConnectivityManager.TYPE_MOBILE -> getMobileSignalStrength(context)
            else -> ConnectionStrength.UNKNOWN
        }
    }

    /**
     * Joins the rounded value and its unit, e.g. 2_500_000_000 bytes/s gives 2.5e9 * 8 / 1e9 =
     * "20.0 Gbps".
     */
    fun getMetricData(bytesPerSec: Long): String {
        val valueStr = getSpeedValue(bytesPerSec)
        return "${valueStr}${getSpeedMetric(bytesPerSec)}"
    }

    /**
     * Converts bytes per second to bits per second in the unit getSpeedMetric picks: gigabits from
     * 1 GB/s up, otherwise megabits.
     */
    fun getSpeedValue(bytesPerSec: Long): Float {
        val speedValue = when {
            bytesPerSec >= GB -> bytesPerSec.toFloat() * 8 / GB
            bytesPerSec >= MB -> bytesPerSec.toFloat() * 8 / MB
            // below one megabyte per second the value is given in megabits
            else -> bytesPerSec.toFloat() / KB / 125
        }

        // Values under 100 keep one decimal, so 12.345 becomes "12.3" and then 12.3, while larger
        // values drop the fraction, so 123.9 becomes 123.0; Locale.US keeps a dot so toFloat can
        // parse the text.
        if (speedValue < 100) {
            return String.format(Locale.US, "%.1f", speedValue).toFloat()
        }

       return speedValue.toInt().toString().toFloat()
    }

    /**
     * Scales a byte count to the unit getStorageMetric picks, with the same rounding as
     * getSpeedValue, e.g. 1_500_000 gives 1.5 (MB) and 500 gives 0.5 (KB).
     */
    fun getStorageValue(bytes: Long): Float {
        val byteFloat = bytes.toFloat()
        val divider = when {
            bytes >= GB -> GB.toFloat()
            bytes >= MB -> MB.toFloat()
            else -> KB.toFloat()
        }

        val speedValue = byteFloat / divider
        if (speedValue < 100) {
            return String.format(Locale.US, "%.1f", speedValue).toFloat()
        }

        return speedValue.toInt().toString().toFloat()
    }

    private fun getWifiSignalStrength(context: Context): ConnectionStrength {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        return when (WifiManager.calculateSignalLevel(wifiInfo.rssi, WIFI_SIGNAL_LEVELS)) {
            0 -> ConnectionStrength.POOR
            1 -> ConnectionStrength.GOOD
            2 -> ConnectionStrength.EXCELLENT
            else -> ConnectionStrength.UNKNOWN
        }
    }

    /**
     * Strength is inferred from the technology, not measured: 2G types give POOR, EVDO 0/A and
     * TD-SCDMA give GOOD, 3G, LTE and IWLAN give EXCELLENT, and unlisted or unknown types give
     * UNKNOWN.
     */
    private fun getMobileSignalStrength(context: Context): ConnectionStrength {

        val dataNetworkType = getDataNetworkType(context) ?: return ConnectionStrength.UNKNOWN

        return when (dataNetworkType) {
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_IDEN,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_GSM -> ConnectionStrength.POOR
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> ConnectionStrength.GOOD
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_IWLAN -> ConnectionStrength.EXCELLENT
            else -> ConnectionStrength.UNKNOWN
        }
    }

    /**
     * From Nougat the type comes from TelephonyManager; earlier versions use the active
     * NetworkInfo subtype, null when there is no active network.
     */
    private fun getDataNetworkType(context: Context): Int? {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            telephonyManager.dataNetworkType
        } else {
            getNetworkInfo(context)?.subtype
        }
    }

    /**
     * Each call creates a fresh socket and listener, which captures context for the strength
     * lookup done at completion.
     */
    private fun buildSpeedTest(context: Context): SpeedTestSocket {
        val speedTestSocket = SpeedTestSocket()
        speedTestSocket.addSpeedTestListener(object : ISpeedTestListener {

            override fun onCompletion(report: SpeedTestReport?) {
                ":: TEST NETWORK COMPLETE ::".println()
                val strength = getConnectionSignalStrength(context)
                // transferRateBit is in bits per second, so 8_000_000 gives 1_000_000 bytes/s,
                // shown as "8.0 Mbps" and "1.0 MB/s". A null report throws here.
                val bytesPerSec = report?.transferRateBit?.toLong()!! / 8
                "::: TEST NETWORK BYTES IN RESPONSE $bytesPerSec :::".println()

                // rate repeats speedValue and speedMetric as one string for the message; the
                // separate parts go into the posted result.
                val rate = getMetricData(bytesPerSec)
                val speedMetric = getSpeedMetric(bytesPerSec)
                val speedValue = getSpeedValue(bytesPerSec)
                val storageRate = getStorageValue(bytesPerSec)
                val storageMetric = getStorageMetric(bytesPerSec)
                val speedMsg = "COMPLETE => ${strength.name} +++ speed $rate +++ ${storageRate}${storageMetric}/s"
                EventBus.getDefault().post(TestNetworkResult(speedMsg, true, speedMetric, speedValue, storageRate, storageMetric, strength))
            }

            // The error's enum name, or the text "null" when it is absent, becomes the message of
            // any error result.
            override fun onError(speedTestError: SpeedTestError?, errorMessage: String?) {
                "ERROR => ${speedTestError?.name}".println()
                makeNewAttempt(speedTestError?.name.toString())
            }

            override fun onProgress(percent: Float, report: SpeedTestReport?) {
                "TEST NETWORK DOWNLOADING ... $percent".println()
            }
        })

        return speedTestSocket
    }

    /**
     * Runs the fallback only on the first failure; once currentAttempt is PING the error is posted
     * directly.
     */
    private fun makeNewAttempt(error: String) {
        if (currentAttempt == NetworkTestAttempts.PING) {
            sendErrorResult(error)
        } else {
            "::: NETWORK CHECK ERROR - trying again, checking ping to Google... :::".println()
            currentAttempt = NetworkTestAttempts.PING
            checkInternetConnection()
        }
    }

    /**
     * Success here carries no speed figures, so the result keeps its N/A metrics, zero rates and
     * UNKNOWN strength.
     */
    private fun checkInternetConnection() {
        if(!isInternetAvailable()) {
            sendErrorResult("Ping to Google fails")
        } else {
            EventBus.getDefault().post(TestNetworkResult("COMPLETE => Ping to Google Success", true))
        }
    }

    /**
     * Resolving the host name blocks the calling thread; any exception, such as a failed lookup,
     * is printed and gives false.
     */
    fun isInternetAvailable(): Boolean {
        return try {
            val ipAddress = InetAddress.getByName("google.com")
            !ipAddress.equals("")

        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun sendErrorResult(error: String) {
        EventBus.getDefault().post(TestNetworkResult("ERROR => $error", false))
    }

    /**
     * Uses the same GB threshold as getSpeedValue, so the unit matches its scaling; everything
     * below 1 GB/s is megabits.
     */
    fun getSpeedMetric(bytes: Long): String {
        return when {
            bytes >= GB -> " Gbps"
            else -> " Mbps"
        }
    }

    fun getStorageMetric(bytes: Long): String {
        return when {
            bytes >= GB -> " GB"
            bytes >= MB -> " MB"
            else -> " KB"
        }
    }
}

/**
 * File-private helper printing the receiver to standard output for the logs here.
 */
private fun String.println() = println(this)
