/*
 * Stores connection and session timing data in the private "ConnectivityFileName" preferences
 * file. This covers auto-logout state and reason, timestamps of the last notification, connection,
 * Wi-Fi reconnect, app id refresh and login, and a countdown called time-to-open. The
 * SharedPreferences object is fetched once, when the wrapper is constructed. saveTimeToOpen also
 * records when the value was saved, and getTimeToOpen uses that moment to return the time still
 * remaining.
 */
package com.galralor.restaurantapp.data.local

import android.content.Context
import android.content.SharedPreferences

class ConnectivityPreferenceUtils private constructor(context: Context) {

    /**
     * Fetched once per wrapper, so every accessor on this instance uses the same preferences
     * object.
     */
    private val connectivitySharedPreference: SharedPreferences =
        context.getSharedPreferences(CONNECTIVITY_PREFS, Context.MODE_PRIVATE)

    fun saveAutoLogout(autoLogout: Boolean) = connectivitySharedPreference.saveBoolean(AUTO_LOGOUT, autoLogout)

    fun isAutoLogout() = connectivitySharedPreference.getBooleanPref(AUTO_LOGOUT)

    fun saveLogoutReason(reason: String) = connectivitySharedPreference.saveString(LOGOUT_REASON, reason)

    fun getLogoutReason() = connectivitySharedPreference.getStringPref(LOGOUT_REASON)

    fun saveLastConnectionNotification(time: Long) =
        connectivitySharedPreference.saveLong(LAST_CONNECTION_NOTIFICATION, time)

    /**
     * Zero means no notification time has been saved.
     */
    fun getLastConnectionNotification() = connectivitySharedPreference.getLong(LAST_CONNECTION_NOTIFICATION, 0L)

    fun saveLastSuccessFulConnection(time: Long) =
        connectivitySharedPreference.saveLong(LAST_SUCCESSFUL_CONNECTION, time)

    fun getLastSuccessFulConnection() = connectivitySharedPreference.getLong(LAST_SUCCESSFUL_CONNECTION, 0L)

    fun saveLastWifiReconnect(time: Long) =
        connectivitySharedPreference.saveLong(LAST_WIFI_RECONNECT, time)

    fun getLastWifiReconnect() = connectivitySharedPreference.getLong(LAST_WIFI_RECONNECT, 0L)

    /**
     * Private, so its only writer is saveTimeToOpen, which keeps the two keys paired.
     */
    private fun saveTimeToOpenSavedAt(timeToOpenSavedAt: Long) =
        connectivitySharedPreference.saveLong(TIME_TO_OPEN_SAVED_AT, timeToOpenSavedAt)

    fun saveLastAppIdRefresh(time: Long) =
        connectivitySharedPreference.saveLong(LAST_APP_ID_REFRESH, time)

    /**
     * When nothing is saved, the default is the current time, so a caller measuring elapsed time
     * since the last refresh gets about zero.
     */
    fun getLastAppIdRefresh() =
        connectivitySharedPreference.getLong(LAST_APP_ID_REFRESH, System.currentTimeMillis())

    fun saveLastLoginSuccess(time: Long) =
        connectivitySharedPreference.saveLong(LAST_LOGIN_SUCCESS, time)

    fun getLastLoginSuccess() = connectivitySharedPreference.getLong(LAST_LOGIN_SUCCESS, 0L)

    /**
     * The save time is stamped right after the value, which lets getTimeToOpen subtract the time
     * passed since.
     */
    fun saveTimeToOpen(timeToOpen: Long) {
        connectivitySharedPreference.saveLong(TIME_TO_OPEN, timeToOpen)
        saveTimeToOpenSavedAt(System.currentTimeMillis())
    }

    fun getTimeToOpen(): Long {
        // Remaining time, reduced by the time elapsed since it was saved (Long.MAX_VALUE is kept as is)
        var timeToOpen = connectivitySharedPreference.getLongPref(TIME_TO_OPEN)
        // Zero or negative values are returned unchanged. For example, 60000 saved 15000 ms ago
        // returns 45000, and the result goes negative once more time has passed than was saved.
        if (timeToOpen > 0) {
            val savedAt = connectivitySharedPreference.getLongPref(TIME_TO_OPEN_SAVED_AT)
            val timeElapsed = System.currentTimeMillis() - savedAt
            if (timeToOpen != Long.MAX_VALUE) {
                timeToOpen -= timeElapsed
            }
        }
        return timeToOpen
    }

    companion object {

        private const val CONNECTIVITY_PREFS = "ConnectivityFileName"
        private const val AUTO_LOGOUT = "auto_logout"
        private const val LOGOUT_REASON = "logout_reason"
        private const val LAST_CONNECTION_NOTIFICATION = "last_conn_notification"
        private const val LAST_SUCCESSFUL_CONNECTION = "last_successfull_connection"
        private const val LAST_WIFI_RECONNECT = "last_wifi_reconnect"
        private const val LAST_LOGIN_SUCCESS = "last_successful_login"
        private const val LAST_APP_ID_REFRESH = "last_app_id_refresh"
        private const val TIME_TO_OPEN = "time_to_open"
        private const val TIME_TO_OPEN_SAVED_AT = "time_to_open_saved_at"

        /**
         * Each call builds a new wrapper, but every wrapper reads and writes the same file.
         */
        fun instance(context: Context) = ConnectivityPreferenceUtils(context)

    }

}
