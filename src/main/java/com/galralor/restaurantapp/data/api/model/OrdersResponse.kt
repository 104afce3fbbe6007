/*
 * Wraps the OrderDB entries of an orders response, and that list may be null.
 */
package com.galralor.restaurantapp.data.api.model

import com.galralor.restaurantapp.models.OrderDB

data class OrdersResponse(
    val entries: List<OrderDB>?
)
