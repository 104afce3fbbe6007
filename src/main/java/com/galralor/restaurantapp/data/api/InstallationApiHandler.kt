/*
 * Requests an app installation id. Device info from Utils is parsed into a Gson JsonObject and
 * sent through the installation service, and the reply is flatMapped through
 * ApiResponseErrorConverter.
 */
package com.galralor.restaurantapp.data.api

import android.content.Context

import com.galralor.restaurantapp.data.api.model.InstallationResponse
import com.galralor.restaurantapp.utils.Utils
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import io.reactivex.Flowable

class InstallationApiHandler
{
    fun getAppInstallationId(context: Context): Flowable<InstallationResponse>
    {
        val api = ApiHandler.getInstallationService(context)
        val gson = GsonBuilder().create()
        val deviceInfoJobject = gson.fromJson(Utils.getDeviceInfoJsonStr(context), JsonObject::class.java)
        return api.getAppInstallationId(deviceInfoJobject).flatMap(ApiResponseErrorConverter())
    }
}
