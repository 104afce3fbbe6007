/*
 * Retrofit endpoint that POSTs a caller-built JSON object to app_installation. The result is the
 * full HTTP response wrapping an InstallationResponse, emitted as a Flowable.
 */
package com.galralor.restaurantapp.data.api.services

import com.galralor.restaurantapp.data.api.model.InstallationResponse
import com.google.gson.JsonObject
import io.reactivex.Flowable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface InstallationService : BaseRetrofitService {

    @POST("app_installation")
    fun getAppInstallationId(@Body value: JsonObject): Flowable<Response<InstallationResponse>>

}
