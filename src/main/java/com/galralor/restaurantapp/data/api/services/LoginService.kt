/*
 * Retrofit calls for signing in with email and password and for requesting a password reset, each
 * emitting the full HTTP response.
 */
package com.galralor.restaurantapp.data.api.services

import com.galralor.restaurantapp.data.api.model.LoginResponse
import io.reactivex.Flowable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface LoginService : BaseRetrofitService {

    /**
     * Sent as a form-encoded body, with the password under the password_challenge field name.
     */
    @FormUrlEncoded
    @POST("auth_token")
    fun login(
        @Field("email") email: String,
        @Field("password_challenge") password: String
    ): Flowable<Response<LoginResponse>>

    /**
     * Only the email is sent; the reply body is returned raw, not as a model.
     */
    @FormUrlEncoded
    @POST("password_reset")
    fun resetPassword(@Field("email") email: String): Flowable<Response<ResponseBody>>

}
