/*
 * Empty marker interface that every Retrofit service interface here extends; it declares no calls.
 */
package com.galralor.restaurantapp.data.api.services

interface BaseRetrofitService
