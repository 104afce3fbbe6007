package com.galralor.restaurantapp.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * The constructor is private, so callers obtain an instance only through instance() in the
 * companion object.
 */
class DeviceDataPreferenceUtils private constructor(private val context: Context) {

    /**
     * This is a getter rather than a stored field, so each access asks the context for the file by
     * name again instead of keeping a reference; MODE_PRIVATE limits access to the file to this
     * app.
     */
    private val sharedPreference: SharedPreferences
        get() = context.getSharedPreferences(
            DEVICE_DATA,
            Context.MODE_PRIVATE
        )

    fun saveAppVersion(appVersion: String) {
        sharedPreference.saveString(
            Companion.APP_VERSION,
            appVersion
        )
    }

    fun getAppVersion(): String? {
        return sharedPreference.getStringPref(
            Companion.APP_VERSION
        )
    }

    fun saveOSVersion(osVersion: String) {
        sharedPreference.saveString(
            Companion.OS_VERSION,
            osVersion
        )
    }

    fun getOSVersion(): String? {
        return sharedPreference.getStringPref(
            Companion.OS_VERSION
        )
    }

    fun saveDeviceName(deviceName: String) {
        sharedPreference.saveString(
            Companion.DEVICE_NAME,
            deviceName
        )
    }

    fun getDeviceName(): String? {
        return sharedPreference.getStringPref(
            Companion.DEVICE_NAME
        )
    }

    fun saveBatteryLevel(level: Int) {
        sharedPreference.saveInt(
            Companion.BATTERY_LEVEL,
            level
        )
    }

    fun getBatteryLevel(): Int {
        return sharedPreference.getIntPref(
            Companion.BATTERY_LEVEL
        )
    }

    fun saveChargingNow(isCharging: Boolean) {
        sharedPreference.saveBoolean(
            Companion.CHARGING_NOW,
            isCharging
        )
    }

    fun isChargingNow(): Boolean {
        return sharedPreference.getBooleanPref(
            Companion.CHARGING_NOW
        )
    }

    fun saveDataEnabled(dataEnabled: Boolean) {
        sharedPreference.saveBoolean(
            Companion.DATA_ENABLED,
            dataEnabled
        )
    }

    fun isDataEnabled(): Boolean {
        return sharedPreference.getBooleanPref(
            Companion.DATA_ENABLED
        )
    }

    fun saveDataState(dataState: String) {
        sharedPreference.saveString(
            Companion.DATA_STATE,
            dataState
        )
    }

    /**
     * Calls the platform getString with an explicit default, so a state that was never saved reads
     * back as "no_data_state_yet"; the elvis covers the nullable platform return so the method can
     * promise a non-null String.
     */
    fun getDataState(): String {
        return sharedPreference.getString(
            Companion.DATA_STATE,
            NO_DATA_STATE_YET
        ) ?: NO_DATA_STATE_YET
    }

    fun saveCellId(cellId: String) {
        sharedPreference.saveString(
            Companion.CELL_ID,
            cellId
        )
    }

    fun getCellId(): String? {
        return sharedPreference.getStringPref(
            Companion.CELL_ID
        )
    }

    fun saveCellIdState(cellIdState: String) {
        sharedPreference.saveString(
            Companion.CELL_ID_STATE,
            cellIdState
        )
    }

    fun getCellIdState(): String? {
        return sharedPreference.getStringPref(
            Companion.CELL_ID_STATE
        )
    }

    fun saveWifiPolicy(wifiPolicy: Int) {
        sharedPreference.saveInt(
            Companion.WIFI_POLICY,
            wifiPolicy
        )
    }

    fun getWifiPolicy(): Int {
        return sharedPreference.getIntPref(
            Companion.WIFI_POLICY
        )
    }

    fun saveWifiPercentage(wifiPercentage: Int) {
        sharedPreference.saveInt(Companion.WIFI_PERCENTAGE, wifiPercentage)
    }

    fun getWifiPercentage(): Int {
        return sharedPreference.getIntPref(
            Companion.WIFI_PERCENTAGE
        )
    }

    fun saveCellStrengthPercentage(cellStrength: Int) {
        sharedPreference.saveInt(Companion.CELL_STRENGTH_PERCENTAGE, cellStrength)
    }

    fun getCellStrengthPercentage(): Int {
        return sharedPreference.getIntPref(
            Companion.CELL_STRENGTH_PERCENTAGE
        )
    }

    fun saveBugFenderId(bugFenderId: String) {
        sharedPreference.saveString(
            Companion.BUG_FENDER_ID,
            bugFenderId
        )
    }

    fun getBugFenderId(): String? {
        return sharedPreference.getStringPref(
            Companion.BUG_FENDER_ID
        )
    }

    /**
     * The whole collection of seen order ids is stored as one value under SEEN_ORDERS, so callers
     * pass the complete set rather than a single id.
     */
    fun saveSeenOrders(orders: Set<String>) {
        sharedPreference.saveStringSet(SEEN_ORDERS, orders)
    }

    fun getSeenOrders(): Set<String>? {
        return sharedPreference.getStringSetPref(
            Companion.SEEN_ORDERS
        )
    }

    /**
     * Removes every key in this file, seen orders included; apply() updates the in-memory values
     * at once and writes to disk asynchronously, so no result is reported back.
     */
    fun clear() {
        sharedPreference.edit().clear().apply()
    }

    companion object {
        /**
         * Builds a new wrapper on each call rather than caching one, which works because all state
         * lives in the preferences file.
         */
        fun instance(context: Context): DeviceDataPreferenceUtils {
            return DeviceDataPreferenceUtils(context)
        }

        /**
         * This is the file name for all device data, and the other constants are keys inside that
         * file; renaming any of them leaves values already stored under the old name unread.
         */
        private const val DEVICE_DATA = "device_data_prefs"
        private const val APP_VERSION = "appVersion"
        private const val OS_VERSION = "osVersion"
        private const val DEVICE_NAME = "deviceName"
        private const val BATTERY_LEVEL = "batteryLevelPerc"
        private const val CHARGING_NOW = "chargingNow"
        private const val DATA_ENABLED = "dataEnabled"
        private const val DATA_STATE = "dataState"
        private const val NO_DATA_STATE_YET = "no_data_state_yet"
        private const val CELL_ID = "cellId"
        private const val CELL_ID_STATE = "cellIdState"
        private const val NETWORK_TYPE = "networkType"
        private const val WIFI_POLICY = "currentWifiPolicy"
        private const val WIFI_PERCENTAGE = "wifiPercentage"
        private const val CELL_STRENGTH_PERCENTAGE = "cellStrengthPercentage"
        private const val BUG_FENDER_ID = "bugfenderId"
        private const val SEEN_ORDERS = "seen_orders"
    }
}
