/*
 * Holds the brand's logo string and white-label flag, nested inside the login response.
 */
package com.galralor.restaurantapp.data.api.model

data class BrandModel(
    val logo: String,
    val whiteLabel: Boolean,
)
