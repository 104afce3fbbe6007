/*
 * Carries an API error code and a description that may be null.
 */
package com.galralor.restaurantapp.data.api.model

data class ErrorResponse(
    val errorCode: String,
    val errorDescription: String?,
)
