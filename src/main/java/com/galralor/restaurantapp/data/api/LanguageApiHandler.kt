/*
 * Wraps the language service calls. One fetches the list of available language packs, and the
 * other downloads a single language from a given URL with '/' appended. Both route their replies
 * through ApiResponseErrorConverter.
 */
package com.galralor.restaurantapp.data.api

import android.content.Context

import com.galralor.restaurantapp.data.api.model.LanguageModel

import io.reactivex.Flowable

import okhttp3.ResponseBody

class LanguageApiHandler
{
    fun getLanguagePack(context: Context): Flowable<List<LanguageModel>>
    {
        val api = ApiHandler.getLanguageService(context)
        return api.getLanguagePack().flatMap(ApiResponseErrorConverter())
    }

    fun getSpecificLanguage(context: Context, url: String): Flowable<ResponseBody>
    {
        val api = ApiHandler.getSpecificLanguageService(context, url + '/')
        return api.getLanguage().flatMap(ApiResponseErrorConverter())
    }
}
