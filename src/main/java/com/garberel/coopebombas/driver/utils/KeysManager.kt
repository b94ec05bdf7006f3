/*
 * Persists the driver app's session and vehicle state as key-value pairs in one private
 * SharedPreferences file, with a getter and setter per key. SetSharedPreferencesContext must run
 * first: it opens the file and creates the single editor that every setter reuses. Until then,
 * getters throw NullPointerException through !!, while setters silently do nothing because of the
 * ?. calls. Each setter commits synchronously, so the value is on disk when the call returns.
 * Getters fall back to a per-key default when the key was never written.
 */
package com.garberel.coopebombas.driver.utils

import android.content.Context
import android.content.SharedPreferences
import com.garberel.coopebombas.driver.enums.ServiceStatus
import com.garberel.coopebombas.driver.enums.VehicleStatus
import java.util.Locale

/**
 * Guarda valores en SharedPreferences con los cuales se pueda saber información general
 */

object KeysManager {

    /**
     * Null until SetSharedPreferencesContext runs; callers can check isSharedPreferencesNull
     * before calling any getter.
     */
    private var sharedPreferences: SharedPreferences? = null
    /**
     * One editor is shared by all setters, and each put is committed right after it.
     */
    private var editor: SharedPreferences.Editor? = null


    /**
     * Calling this again with another Context reopens the same named file and replaces the editor,
     * so stored values are kept.
     */
    fun SetSharedPreferencesContext(context_: Context) {
        sharedPreferences = context_.getSharedPreferences("com.btp.coopebombas.driver", Context.MODE_PRIVATE)
        editor = sharedPreferences?.edit()
        editor?.apply()
    }

    fun isSharedPreferencesNull() =  sharedPreferences == null

    /**
     * Removes every key in the file, so afterwards each getter returns its default; for example,
     * GetVelocityOfAlert gives 60.
     */
    fun ClearSharedPreferences() {
        editor?.clear()
        editor?.commit()
    }
    fun GetPlaca(): String? {
        return sharedPreferences!!.getString("PLACA", "")
    }

    /**
     * Upper-cases with the device's default locale, so "abc123" reads back as "ABC123". Null is
     * stored as null, which SharedPreferences treats as removing the key, so GetPlaca then returns
     * "".
     */
    fun SetPlaca(param: String?) {
        val value = param?.uppercase(Locale.getDefault())
        editor?.putString("PLACA", value)
        editor?.commit()
    }

    fun GetArea(): Long? {
        return sharedPreferences!!.getLong("AREA", 1)
    }

    /**
     * param!! throws NullPointerException on null before anything is written; SetLatitud and
     * SetLongitud behave the same way.
     */
    fun SetArea(param: Long?) {
        editor?.putLong("AREA", param!!)
        editor?.commit()
    }

    fun GetImei(): String? {
        return sharedPreferences!!.getString("IMEI", "")
    }

    fun SetImei(param: String?) {
        editor?.putString("IMEI", param)
        editor?.commit()
    }

    fun GetCodigoAcceso(): String? {
        return sharedPreferences!!.getString("CODIGO_ACCESO", "")
    }

    fun SetCodigoAcceso(param: String?) {
        editor?.putString("CODIGO_ACCESO", param)
        editor?.commit()
    }

    /**
     * Coordinates are held as Float, about seven significant digits, and default to 0.0 when
     * unset.
     */
    fun GetLatitud(): Float? {
        return sharedPreferences!!.getFloat("LATITUD", 0.0f)
    }

    fun SetLatitud(param: Float?) {
        editor?.putFloat("LATITUD", param!!)
        editor?.commit()
    }

    fun GetLongitud(): Float? {
        return sharedPreferences!!.getFloat("LONGITUD", 0.0f)
    }

    fun SetLongitud(param: Float?) {
        editor?.putFloat("LONGITUD", param!!)
        editor?.commit()
    }

    fun GetAuthStatus(): Boolean {
        return sharedPreferences!!.getBoolean("VEHICLE_AUTH_STATUS", false)
    }

    fun SetAuthStatus(param: Boolean) {
        editor?.putBoolean("VEHICLE_AUTH_STATUS", param)
        editor?.commit()
    }

    /**
     * Holds the numeric status code of a VehicleStatus. MobileStatus.setStatus copies the old
     * value into VEHICLE_PREVIOUS_STATUS before overwriting it.
     */
    fun GetStatus(): Int {
        return sharedPreferences!!.getInt("VEHICLE_STATUS", VehicleStatus.AVAILABLE.status)
    }

    fun SetStatus(param: Int) {
        editor?.putInt("VEHICLE_STATUS", param)
        editor?.commit()
    }

    fun GetPreviousStatus(): Int {
        return sharedPreferences!!.getInt("VEHICLE_PREVIOUS_STATUS", VehicleStatus.AVAILABLE.status)
    }

    fun SetPreviousStatus(param: Int) {
        editor?.putInt("VEHICLE_PREVIOUS_STATUS", param)
        editor?.commit()
    }

    fun GetServiceIdFinalize(): Long {
        return sharedPreferences!!.getLong("SERVICE_ID_FINALIZE", 0)
    }

    fun SetServiceIdFinalize(param: Long) {
        editor?.putLong("SERVICE_ID_FINALIZE", param)
        editor?.commit()
    }

    fun GetSRA(): Long {
        return sharedPreferences!!.getLong("SRA", 0)
    }

    fun SetSRA(param: Long) {
        editor?.putLong("SRA", param)
        editor?.commit()
    }

    fun GetConductorId(): String? {
        return sharedPreferences!!.getString("CONDUCTOR_ID", "")
    }

    fun SetConductorId(param: String) {
        editor?.putString("CONDUCTOR_ID", param)
        editor?.commit()
    }

    fun GetTipoServicioId(): Int? {
        return sharedPreferences!!.getInt("TIPO_SERVICIO_ID", 0)
    }

    fun SetTipoServicioId(param: Int) {
        editor?.putInt("TIPO_SERVICIO_ID", param)
        editor?.commit()
    }

    fun GetServiceId(): Long? {
        return sharedPreferences!!.getLong("SERVICE_ID", 0)
    }

    fun SetServiceId(param: Long) {
        editor?.putLong("SERVICE_ID", param)
        editor?.commit()
    }

    /**
     * Holds the text form of a ServiceStatus; when nothing is saved it returns SIN_INICIAR's
     * toString().
     */
    fun GetServiceStatus(): String? {
        return sharedPreferences!!.getString(
            "SERVICE_STATUS",
            ServiceStatus.SIN_INICIAR.toString()
        )
    }

    fun SetServiceStatus(param: String) {
        editor?.putString("SERVICE_STATUS", param)
        editor?.commit()
    }

    fun GetInitBoot(): Boolean? {
        return sharedPreferences!!.getBoolean("INIT_BOOT",false)
    }

    fun SetInitBoot(param: Boolean) {
        editor?.putBoolean("INIT_BOOT", param)
        editor?.commit()
    }

    fun GetAlertVelocity(): Boolean {
        return sharedPreferences!!.getBoolean("ALERTA_VELOCIDAD",false)
    }

    fun SetAlertVelocity(param: Boolean) {
        editor?.putBoolean("ALERTA_VELOCIDAD", param)
        editor?.commit()
    }

    /**
     * Alert threshold, 60 until set. Whether the alert is on is kept separately under
     * ALERTA_VELOCIDAD.
     */
    fun GetVelocityOfAlert(): Int {
        return sharedPreferences!!.getInt("VELOCIDAD", 60)
    }

    fun SetVelocityOfAlert(param: Int) {
        editor?.putInt("VELOCIDAD", param)
        editor?.commit()
    }

    fun setResumeMainActivityFromManagerApps(value: Boolean){
        editor?.putBoolean("RESUME_MANAGER_APPS", value)
        editor?.commit()
    }

    fun isResumeMainActivityFromManagerApps(): Boolean {
        return sharedPreferences!!.getBoolean("RESUME_MANAGER_APPS",false)
    }

    fun setServiceRequestType(value: String?) {
        editor?.putString("SERVICE_REQUEST_TYPE", value)
        editor?.commit()
    }

    /**
     * Unlike the other string getters, this one returns null when nothing was stored.
     */
    fun getServiceRequestType(): String? {
        return sharedPreferences!!.getString("SERVICE_REQUEST_TYPE", null)
    }

    /**
     * Uses the SHIFT_ZONE_ID key, which getAcopioId also reads, so renaming the key on only one
     * side loses the stored value.
     */
    fun setAcopioId(param: Long) {
        editor?.putLong("SHIFT_ZONE_ID", param)
        editor?.commit()
    }

    fun getAcopioId(): Long {
        return sharedPreferences!!.getLong("SHIFT_ZONE_ID", 0)
    }

    fun setConnectionLost(param : Boolean){
        editor?.putBoolean("RABBIT_CONNECTION_LOST", param)
        editor?.commit()
    }

    fun isConnectionLost(): Boolean {
        return sharedPreferences!!.getBoolean("RABBIT_CONNECTION_LOST",false)
    }

}
