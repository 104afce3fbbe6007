/*
 * Wraps the integer id returned in an installation response.
 */
package com.galralor.restaurantapp.data.api.model

data class InstallationResponse(
    val id: Int
)
