/*
 * Wraps the login service. login sends the email and password and returns a LoginResponse, while
 * resetPassword sends only the email. Both pass their replies through ApiResponseErrorConverter,
 * and resetPassword also gives it an empty application/json ResponseBody.
 */
package com.galralor.restaurantapp.data.api

import android.content.Context

import com.galralor.restaurantapp.data.api.model.LoginResponse

import io.reactivex.Flowable

import okhttp3.MediaType
import okhttp3.ResponseBody

class LoginApiHandler
{
    fun login(context: Context, email: String, password: String): Flowable<LoginResponse>
    {
        val api = ApiHandler.getLoginService(context)
        return api.login(email, password).flatMap(ApiResponseErrorConverter())
    }

    fun resetPassword(context: Context, email: String): Flowable<ResponseBody>
    {
        val api = ApiHandler.getLoginService(context)
        return api.resetPassword(email).flatMap(ApiResponseErrorConverter(ResponseBody.create(MediaType.parse("application/json"), "")))
    }
}
