/*
 * Models the login reply: a token, restaurant and user ids, and a brand that may be null.
 */
package com.galralor.restaurantapp.data.api.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val token: String,
    @SerializedName("restaurant_id")
    val restaurantId: Int,
    @SerializedName("user_id")
    val userId: Int,
    val brand: BrandModel?,
)
