package com.galralor.restaurantapp.data.api

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import com.galralor.restaurantapp.data.api.services.BaseRetrofitService
import com.galralor.restaurantapp.data.api.services.InstallationService
import com.galralor.restaurantapp.data.api.services.LanguageService
import com.galralor.restaurantapp.data.api.services.LoginService
import com.galralor.restaurantapp.data.api.services.OrderService
import com.galralor.restaurantapp.data.api.services.RestaurantService
import com.galralor.restaurantapp.utils.Utils

import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit services. Calls run on the io scheduler, and each service is built with the
 * headers (and login token) current at that moment, so callers fetch a service per request.
 */
object ApiHandler
{
    /**
     * Shared so all services use one connection pool; the timeouts are RestClient's.
     */
    private val httpClient: OkHttpClient by lazy {
        // Built on first use and then shared by every service.
        OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
    }

    fun getLoginService(context: Context): LoginService = createService(context, LoginService::class.java)

    fun getOrderService(context: Context): OrderService = createService(context, OrderService::class.java)

    fun getRestaurantService(context: Context): RestaurantService = createService(context, RestaurantService::class.java)

    fun getInstallationService(context: Context): InstallationService = createService(context, InstallationService::class.java)

    fun getLanguageService(context: Context): LanguageService = createService(context, LanguageService::class.java)

    /**
     * The base URL must end with '/'.
     */
    fun getSpecificLanguageService(context: Context, baseUrl: String): LanguageService =
            createService(context, LanguageService::class.java, baseUrl)

    /**
     * Logs a failed call under the caller's class and method names. The throwable may be null when
     * the call succeeded but its answer was not the expected one.
     */
    fun handleCommonError(throwable: Throwable?, className: String, methodName: String)
    {
        // With a null throwable the message reads "methodName: unexpected response" and no stack
        // trace is logged.
        Log.e(className, "$methodName: ${throwable ?: "unexpected response"}", throwable)
    }

    private fun <T : BaseRetrofitService> createService(context: Context, service: Class<T>,
                                                       baseUrl: String = Utils.getApiRadix(context)): T
    {
        // Stays "" if the package lookup fails, and the version header is then sent empty.
        var versionName = ""
        try {
            // versionName can be null, so it falls back to "".
            versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // The same headers as RestClient, plus the login token. A request body's own content type
        // (form or JSON) replaces the Content-Type given here.
        val headers = mapOf(
                "Accept" to "application/json",
                "Content-Type" to "application/json; charset=UTF-8",
                "GLF-Client" to "ANDROID_R",
                "GLF-Client-Version" to versionName,
                "User-Agent" to Utils.getDeviceInfoJsonStr(context),
                "Authorization" to (Utils.getLoginToken(context) ?: ""))
        // newBuilder keeps the shared pool and timeouts. The header values are fixed when this
        // service is built, so a token saved later reaches only a service fetched afterwards. A
        // missing token is sent as an empty Authorization header, not left out.
        val client = httpClient.newBuilder()
                .addInterceptor { chain ->
                    val request = chain.request().newBuilder()
                    // header() replaces any value already set under the name, including one a
                    // service method declares.
                    headers.forEach { (name, value) -> request.header(name, value) }
                    chain.proceed(request.build())
                }
                .build()
        // Retrofit rejects a base URL that does not end with '/'. Every call subscribes on the io
        // scheduler, so callers add observeOn to handle results on the main thread.
        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()
                .create(service)
    }
}
