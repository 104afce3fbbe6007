/*
 * A Throwable that holds an optional ErrorResponse and reports that response's text instead of the
 * default when it is present.
 */
package com.galralor.restaurantapp.data.api

import com.galralor.restaurantapp.data.api.model.ErrorResponse

class ApiErrorThrowable (val errorResponse: ErrorResponse? = null) : Throwable()
{
    override fun toString(): String
    {
        return errorResponse?.toString() ?: super.toString()
    }
}
