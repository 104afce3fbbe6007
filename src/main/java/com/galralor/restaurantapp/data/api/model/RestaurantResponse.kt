/*
 * Models restaurant details, where the SOW website, plain website and has_sow flag may all be
 * null.
 */
package com.galralor.restaurantapp.data.api.model

import com.google.gson.annotations.SerializedName

/**
 * Only soWebsite and hasSow need renaming from snake_case keys; the other names match the JSON as
 * they are.
 */
data class RestaurantResponse(
    val name: String,
    val address: String,
    val phone: String,
    @SerializedName("so_website")
    val soWebsite: String?,
    @SerializedName("website")
    val website: String?,
    @SerializedName("has_sow")
    val hasSow: Boolean?,
)
