/*
 * Fetches a single restaurant by id from the restaurant service and passes the response through
 * ApiResponseErrorConverter. Nothing is stored locally.
 */
package com.galralor.restaurantapp.data.api

import android.content.Context

import com.galralor.restaurantapp.data.api.model.RestaurantResponse

import io.reactivex.Flowable

class RestaurantApiHandler {
    fun getRestaurant(
            context: Context,
            id: Int): Flowable<RestaurantResponse> {
        return ApiHandler.getRestaurantService(context)
                .getRestaurant(id)
                .flatMap(ApiResponseErrorConverter<RestaurantResponse>())
    }
}
