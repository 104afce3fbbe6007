/*
 * Keeps small pieces of app state in the private "app_data" SharedPreferences file: signal
 * strength, last order id, version and waiting flags, a logging switch and a list of unconfirmed
 * order ids. Each accessor fetches the preferences from the context on every call and delegates to
 * the saveX and getX helper functions on SharedPreferences. instance() builds a fresh wrapper each
 * time, and the wrapper holds nothing but the context, so all state lives in the file.
 */
package com.galralor.restaurantapp.data.local

import android.content.Context

class AppDataPreferenceUtils private constructor(private val context: Context) {

    fun saveCellSignalStrength(signalStrength: Int) {
        getSharedPreference().saveInt(SIGNAL_STRENGTH, signalStrength)
    }

    fun getCellSignalStrength(): Int {
        // Returns -1 when no strength has been saved yet.
        return getSharedPreference().getInt(SIGNAL_STRENGTH, -1)
    }

    fun saveLastOrderId(lastOrderId: Long) {
        getSharedPreference().saveLong(LAST_ORDER_ID, lastOrderId)
    }

    fun getLastOrderId(): Long {
        // Returns -1 when no order id has been saved yet.
        return getSharedPreference().getLong(LAST_ORDER_ID, -1L)
    }

    fun saveIsOldVersion(isOldVersion: Boolean) {
        getSharedPreference().saveBoolean(IS_OLD_VERSION, isOldVersion)
    }

    fun isOldVersion(): Boolean {
        return getSharedPreference().getBooleanPref(IS_OLD_VERSION)
    }

    fun saveHasOrderWaiting(hasOrderWaiting: Boolean) {
        getSharedPreference().saveBoolean(HAS_ORDER_WAITING, hasOrderWaiting)
    }

    fun hasOrderWaiting(): Boolean {
        return getSharedPreference().getBooleanPref(HAS_ORDER_WAITING)
    }

    fun saveLogEntriesLogging(isOn: Boolean) {
        getSharedPreference().saveBoolean(LOG_ENTRIES_LOGGING, isOn)
    }

    fun getLogEntriesLogging(): Boolean {
        return getSharedPreference().getBooleanPref(LOG_ENTRIES_LOGGING)
    }

    fun saveUnconfirmedOrders(unconfirmedOrders: MutableList<Int>?) {
        // Stored as strings because preferences only hold string sets
        var unconfirmedOrderStrings: MutableSet<String>? = null
        // A null list is passed on as a null set rather than an empty one.
        if (unconfirmedOrders != null) {
            unconfirmedOrderStrings = mutableSetOf()
            // Because a set is stored, duplicates collapse and order is lost: [3, 3, 5] is saved
            // as {"3", "5"}.
            for (i in unconfirmedOrders) {
                unconfirmedOrderStrings.add("$i")
            }
        }
        getSharedPreference().saveStringSet(UNCONFIRMED_ORDERS, unconfirmedOrderStrings)
    }

    /**
     * The ids come back in the stored set's iteration order. A null set gives an empty list.
     */
    fun getUnconfirmedOrders(): MutableList<Int> {
        val unconfirmedOrderStrings: MutableSet<String>? = getSharedPreference().getStringSetPref(UNCONFIRMED_ORDERS)
        val unconfirmedOrders: MutableList<Int> = mutableListOf()
        if (unconfirmedOrderStrings != null) {
            for (i in unconfirmedOrderStrings) {
                // toInt throws NumberFormatException if an entry is not a decimal integer.
                unconfirmedOrders.add(i.toInt())
            }
        }
        return unconfirmedOrders
    }

    /**
     * The preferences are looked up on every access rather than cached in a field.
     */
    private fun getSharedPreference() = context.getSharedPreferences(APP_DATA_PREFS, Context.MODE_PRIVATE)

    companion object {

        private const val APP_DATA_PREFS = "app_data"
        private const val SIGNAL_STRENGTH = "cell_signal_strength"
        private const val LAST_ORDER_ID = "last_order_id"
        private const val IS_OLD_VERSION = "is_old_version"
        private const val HAS_ORDER_WAITING = "has_order_waiting"
        private const val LOG_ENTRIES_LOGGING = "log_entries_logging"
        private const val UNCONFIRMED_ORDERS = "unconfirmed_orders"

        fun instance(context: Context): AppDataPreferenceUtils {
            return AppDataPreferenceUtils(context)
        }

    }

}
