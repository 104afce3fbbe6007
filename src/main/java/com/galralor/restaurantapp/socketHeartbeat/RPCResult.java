/*
 * Gathers a snapshot of device state and returns it as a Gson JsonObject for an RPC result. The
 * snapshot covers app and OS versions, device name, battery, charging, mobile data, cell id, Wi-Fi
 * sleep policy, signal strengths, the Bugfender device id and recently seen orders.
 * createRPCResult reads each value from the platform, helper utilities or stored heartbeat
 * preferences, and substitutes placeholders where a read fails. It then writes any changed value
 * into DeviceDataPreferenceUtils, clears the seen-orders set and builds the JSON by hand. The
 * annotated fields and constructor describe the same keys for Gson.
 */
package com.galralor.restaurantapp.socketHeartbeat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.bugfender.sdk.Bugfender;
import com.galralor.restaurantapp.data.local.DeviceDataPreferenceUtils;
import com.galralor.restaurantapp.data.local.PollHeartbeatsPreferenceUtils;
import com.galralor.restaurantapp.utils.Utils;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Set;

/**
 * The annotations set the JSON keys; mOs defaults to "android" and every other field comes from
 * the constructor.
 */
public class RPCResult {
    @SerializedName("app_version")
    String mAppVersion;

    @SerializedName("os")
    String mOs = "android";

    @SerializedName("os_version")
    String mOsVersion;

    @SerializedName("name")
    String mDeviceName;

    @SerializedName("battery_level")
    int mBatteryLevel;

    @SerializedName("charging")
    Boolean mCharging;

    @SerializedName("data_enabled")
    Boolean mDataEnabled;

    @SerializedName("data_state")
    String mDataState;

    @SerializedName("cell_id")
    String mCellId;

    @SerializedName("cell_id_state")
    String mCellIdState;

    @SerializedName("data_network_type")
    String mDataNetworkType;

    @SerializedName("wifi_sleep_policy")
    int mWifiSleepPolicy;

    @SerializedName("wifi_strength")
    int mWifiStrength;

    @SerializedName("data_strength")
    int mDataStrength;

    @SerializedName("bugfender_device_id")
    String mBugfenderId;

    public RPCResult(String aAppVersion, String aOsVersion, String aDeviceName, int aBatteryLevel,
            Boolean aCharging, Boolean aDataEnabled, String aDataState, String aCellId,
            String aCellIdState, String aDataNetworkType, int aWifiSleepPolicy,
            int aWifiStrength, int aDataStrength, String aBugfenderId) {
        mAppVersion = aAppVersion;
        mOsVersion = aOsVersion;
        mDeviceName = aDeviceName;
        mBatteryLevel = aBatteryLevel;
        mCharging = aCharging;
        mDataEnabled = aDataEnabled;
        mDataState = aDataState;
        mCellId = aCellId;
        mCellIdState = aCellIdState;
        mDataNetworkType = aDataNetworkType;
        mWifiSleepPolicy = aWifiSleepPolicy;
        mWifiStrength = aWifiStrength;
        mDataStrength = aDataStrength;
        mBugfenderId = aBugfenderId;
    }

    /**
     * Not a pure read: each call also updates stored device data and may clear the seen-orders
     * set, so two calls in a row can report different recent_seen_orders.
     */
    public static JsonObject createRPCResult(Context aContext) {
        String myVersionName = "";
        PackageInfo pInfo = null;
        try {
            pInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup failed, app_version falls back to an empty string.
        if(pInfo != null){
            myVersionName = pInfo.versionName;
        }
        // Concatenating with "" makes a null value read as the text "null" rather than a null
        // property.
        String osVersion = "" + Build.VERSION.RELEASE;
        // The parts are joined by single spaces, so a null PRODUCT yields "Maker null Model".
        String deviceName = "" + Build.MANUFACTURER + " " + Build.PRODUCT + " "
                + Build.MODEL;
        // Read from a stored preference rather than a live reading, then cast to int, so a
        // fractional value such as 87.9 becomes 87.
        int batteryLevel = (int) PollHeartbeatsPreferenceUtils.Companion.instance(aContext).getBatteryPercent();
        Boolean charging = Utils.getIsPluggedIn(aContext);
        Boolean dataEnabled = com.galralor.restaurantapp.utils.Utils.isMobileEnabled(aContext);

        // This placeholder is kept when getDataState throws; the failure is only printed.
        String dataState = "n/a";
        try {
            dataState = com.galralor.restaurantapp.utils.Utils.getDataState(aContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String cellIdState = PollHeartbeatsPreferenceUtils.Companion.instance(aContext).getCellId();
        // Example: a stored "12345" gives cell_id "12345" and cell_id_state "ok", while "42" (too
        // short) or "-1" (non-numeric) gives cell_id "n/a" with the raw text as the state.
        String cellId = cellIdState;

        // A non-numeric or too short value is reported as the state instead of the id
        if (!cellIdState.matches("[0-9]+") || cellIdState.length() <= 2) {
            cellId = "n/a";
        } else {
            cellIdState = "ok";
        }

        // The setting lives in Settings.Global from API 17 on
        int wifiSleepPolicy = -10;
        ContentResolver contentResolver= aContext.getContentResolver();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
            try {
                wifiSleepPolicy = android.provider.Settings.System.getInt(contentResolver, Settings.System.WIFI_SLEEP_POLICY);
            } catch (android.provider.Settings.SettingNotFoundException e) {
                // A failed lookup on either branch leaves the -10 sentinel, which is then stored
                // and reported.
                e.printStackTrace();
            }
        } else {
            try {
                wifiSleepPolicy = android.provider.Settings.Global.getInt(contentResolver, Settings.Global.WIFI_SLEEP_POLICY);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        int wifiStrength = 0;
        try {
            // Any failure here, such as a missing Wi-Fi service or missing connection info, is
            // swallowed by the catch below.
            WifiManager wifiManager = (WifiManager) aContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // calculateSignalLevel buckets the RSSI into levels 0 through 9, and the next line
            // scales the level to a percentage. For example, level 7 gives 7.0 / 10 * 100 = 70, so
            // the highest value reported is 90.
            int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 10);
            wifiStrength = (int) ((double) level / 10 * 100);
        } catch (Exception e){
            // wifi strength stays 0 when it can't be read
        }

        int dataStrength = Utils.getCellSignalStrength(aContext);

        // A null id is replaced with a fixed message, so bugfender_device_id is always a non-null
        // string.
        String bugfenderId = Bugfender.getDeviceIdentifier();
        if (bugfenderId == null){
            bugfenderId = "Could not get Bugfender Id";
        }

        String recentlySeenOrders = "";
        // toString gives a bracketed list such as "[12, 15]"; a null set leaves recentlySeenOrders
        // empty.
        Set<String> seenOrders = Utils.getSeenOrders(aContext);
        if (seenOrders != null) {
            recentlySeenOrders = seenOrders.toString();
        }

        JsonObject result = new JsonObject();

        DeviceDataPreferenceUtils toSendPreferences = DeviceDataPreferenceUtils.Companion.instance(aContext);
        // Each stored value is rewritten only when it differs from the fresh reading, so unchanged
        // values cause no preference write.
        if (!toSendPreferences.getAppVersion().contentEquals(myVersionName)) {
            toSendPreferences.saveAppVersion(myVersionName);
        }
        if (!toSendPreferences.getOSVersion().contentEquals(osVersion)) {
            toSendPreferences.saveOSVersion(osVersion);
        }
        if (!toSendPreferences.getDeviceName().contentEquals(deviceName)) {
            toSendPreferences.saveDeviceName(deviceName);
        }
        if (toSendPreferences.getBatteryLevel() != batteryLevel) {
            toSendPreferences.saveBatteryLevel(batteryLevel);
        }
        if (toSendPreferences.isChargingNow() != charging) {
            toSendPreferences.saveChargingNow(charging);
        }
        if (toSendPreferences.isDataEnabled() != dataEnabled) {
            toSendPreferences.saveDataEnabled(dataEnabled);
        }
        if (!toSendPreferences.getDataState().contentEquals(dataState)) {
            toSendPreferences.saveDataState(dataState);
        }
        if (!toSendPreferences.getCellId().contentEquals(cellId)) {
            toSendPreferences.saveCellId(cellId);
        }
        if (!toSendPreferences.getCellIdState().contentEquals(cellIdState)) {
            toSendPreferences.saveCellIdState(cellIdState);
        }
        if (toSendPreferences.getWifiPolicy() != wifiSleepPolicy) {
            toSendPreferences.saveWifiPolicy(wifiSleepPolicy);
        }
        if (toSendPreferences.getWifiPercentage() != wifiStrength) {
            toSendPreferences.saveWifiPercentage(wifiStrength);
        }
        if (toSendPreferences.getCellStrengthPercentage() != dataStrength) {
            toSendPreferences.saveCellStrengthPercentage(dataStrength);
        }
        if (!toSendPreferences.getBugFenderId().contentEquals(bugfenderId)) {
            toSendPreferences.saveBugFenderId(bugfenderId);
        }

        // An empty but non-null set still gives "[]", so only a null set skips the clear. The
        // contents are already copied into recentlySeenOrders before clearing.
        if (!recentlySeenOrders.isEmpty()) {
            Utils.ClearSeenOrders(aContext);
        }

        // Properties are added by hand with the same keys as the annotated fields, plus
        // recent_seen_orders; the mOs value "android" is not included.
        result.addProperty("app_version", myVersionName);
        result.addProperty("os_version", osVersion);
        result.addProperty("name", deviceName);
        result.addProperty("battery_level", batteryLevel);
        result.addProperty("charging", charging);
        result.addProperty("data_enabled", dataEnabled);
        result.addProperty("data_state", dataState);
        result.addProperty("cell_id", cellId);
        result.addProperty("cell_id_state", cellIdState);
        result.addProperty("wifi_sleep_policy", wifiSleepPolicy);
        result.addProperty("wifi_strength", wifiStrength);
        result.addProperty("data_strength", dataStrength);
        result.addProperty("bugfender_device_id", bugfenderId);
        result.addProperty("recent_seen_orders", recentlySeenOrders);
        return result;
    }
}
