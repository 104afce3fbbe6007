package com.galralor.restaurantapp.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * Readings taken between heartbeats: the battery percentage and the last cell id (or its marker).
 */
class PollHeartbeatsPreferenceUtils private constructor(private val context: Context) {

    private val sharedPreference: SharedPreferences
        get() = context.getSharedPreferences(POLL_HEARTBEATS_PREFS, Context.MODE_PRIVATE)

    fun saveBatteryPercent(batteryPercent: Float) {
        // Stored as a float, so a reading like 87.5 keeps its fraction.
        sharedPreference.edit().putFloat(BATTERY_PERCENT, batteryPercent).apply()
    }

    // Returns 0 when no reading has been saved.
    fun getBatteryPercent(): Float {
        return sharedPreference.getFloat(BATTERY_PERCENT, 0f)
    }

    fun saveCellId(cellId: String) {
        // cellId is non-null here, so this call always stores a value and never removes the key.
        sharedPreference.saveString(CELL_ID, cellId)
    }

    // Never null: "" when nothing has been saved, so a first reading always counts as a change.
    fun getCellId(): String {
        return sharedPreference.getStringPref(CELL_ID) ?: ""
    }

    companion object {

        private const val POLL_HEARTBEATS_PREFS = "poll_heartbeats_prefs"
        private const val BATTERY_PERCENT = "battery_percent"
        private const val CELL_ID = "cell_id"

        fun instance(context: Context): PollHeartbeatsPreferenceUtils {
            return PollHeartbeatsPreferenceUtils(context)
        }
    }
}
