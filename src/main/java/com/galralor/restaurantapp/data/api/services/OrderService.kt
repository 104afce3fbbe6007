/*
 * Retrofit calls for the order workflow. They cover fetching pending orders, accepting or
 * rejecting one, fetching chosen ones, marking them retrieved, and test and debug requests.
 */
package com.galralor.restaurantapp.data.api.services

import com.galralor.restaurantapp.data.api.model.OrdersResponse
import com.galralor.restaurantapp.models.OrderDB
import io.reactivex.Flowable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface OrderService : BaseRetrofitService {

    /**
     * The filter and limit are fixed, so one call returns at most 1000 not-retrieved orders.
     */
    @GET("order?filter_by=not_retrieved&limit=1000")
    fun getOrders(): Flowable<Response<OrdersResponse>>

    /**
     * Shares the PUT order/{id} endpoint with rejectOrder; the default status means callers pass
     * only the id and delivery time.
     */
    @FormUrlEncoded
    @PUT("order/{id}")
    fun acceptOrder(
        @Path("id") id: Int,
        @Field("delivery_time") deliveryTime: Int,
        @Field("status") status: String = "accepted"
    ): Flowable<Response<OrderDB>>

    @FormUrlEncoded
    @PUT("order/{id}")
    fun rejectOrder(@Path("id") id: Int, @Field("status") status: String = "rejected"): Flowable<Response<OrderDB>>

    /**
     * The ids are passed as a single string, so the caller builds its format.
     */
    @GET("order")
    fun getFilteredOrders(@Query("filter_ids") filterIds: String): Flowable<Response<OrdersResponse>>


    /**
     * Although this is a POST, the ids travel in the query string and no body is sent.
     */
    @POST("order/retrieved")
    fun retrieveOrders(@Query("ids") ids: String): Flowable<Response<OrdersResponse>>

    @POST("order_test")
    fun sendTestOrder(): Flowable<Response<ResponseBody>>

    @GET("debug_order/{id}")
    fun debugOrder(@Path("id") id: String): Flowable<Response<OrderDB>>

}
