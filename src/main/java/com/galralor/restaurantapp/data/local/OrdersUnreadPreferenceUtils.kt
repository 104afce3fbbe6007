/*
 * Holds unread-order data in a private preferences file, keyed by the user id as a string; only
 * removing a user's entry is offered here.
 */
package com.galralor.restaurantapp.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * Unread-order state, one key per user id (as a string).
 */
class OrdersUnreadPreferenceUtils private constructor(private val context: Context) {

    private val sharedPreference: SharedPreferences
        get() = context.getSharedPreferences(ORDERS_UNREAD_PREFS, Context.MODE_PRIVATE)

    /**
     * Removes this user's key alone and leaves other users' keys; a key that is not there changes
     * nothing.
     */
    fun clear(userId: String) {
        sharedPreference.edit().remove(userId).apply()
    }

    companion object {

        private const val ORDERS_UNREAD_PREFS = "orders_unread_prefs"

        fun instance(context: Context): OrdersUnreadPreferenceUtils {
            return OrdersUnreadPreferenceUtils(context)
        }
    }
}
