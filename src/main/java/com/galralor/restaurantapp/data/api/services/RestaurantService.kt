/*
 * Retrofit call that fetches one restaurant by its numeric id, emitting the full HTTP response as
 * a Flowable.
 */
package com.galralor.restaurantapp.data.api.services

import com.galralor.restaurantapp.data.api.model.RestaurantResponse
import io.reactivex.Flowable
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface RestaurantService : BaseRetrofitService {

    @GET("restaurant/{id}")
    fun getRestaurant(@Path("id") id: Int): Flowable<Response<RestaurantResponse>>

}
