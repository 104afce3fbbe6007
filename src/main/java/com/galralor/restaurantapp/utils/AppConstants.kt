package com.galralor.restaurantapp.utils

/**
 * Shared keys; writers and readers must use the same constant.
 */
const val ORDER_STATE = "order_state"
const val ORDER_ID = "order_id"
const val ORDER_ID_EXTRA = "order_id_extra"
