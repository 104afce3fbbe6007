package com.galralor.restaurantapp.utils

/**
 * Action strings match exactly, case included, so senders and receivers must use these constants.
 */
object EVENTS {

    const val ORDER_WAITING_CONFIRMED = "com.galralor.restaurantApp.ORDER_WAITING_CONFIRMED"
    const val ORDER_MISSED = "com.galralor.restaurantapp.ORDER_MISSED"
    const val ORDER_UPDATED = "com.galralor.restaurantapp.ORDER_UPDATED"
    const val CONNECTIVITY_CHANGE = "com.galralor.restaurantApp.CONNECTIVITY_CHANGE"
}
