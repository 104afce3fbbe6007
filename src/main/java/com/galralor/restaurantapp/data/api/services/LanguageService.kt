/*
 * Retrofit calls for translation data, each emitting the full HTTP response as a Flowable.
 */
package com.galralor.restaurantapp.data.api.services

import com.galralor.restaurantapp.data.api.model.LanguageModel
import io.reactivex.Flowable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET

interface LanguageService : BaseRetrofitService {

    /**
     * A path of "." resolves to the base URL itself, and the body comes back raw and unparsed.
     */
    @GET(".")
    fun getLanguage(): Flowable<Response<ResponseBody>>

    /**
     * The app query value is fixed in the path, so only the Android restaurant app's language pack
     * is requested.
     */
    @GET("translation/language_pack?app=restaurant_app_android")
    fun getLanguagePack(): Flowable<Response<List<LanguageModel>>>

}
