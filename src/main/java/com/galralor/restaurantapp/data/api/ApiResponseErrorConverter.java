/*
 * Turns a Retrofit response into a Flowable that can be flat-mapped into an RxJava chain. A 200 or
 * 204 emits the body, or a fallback value when there is no body. A 403 that has an error body
 * becomes an ApiErrorThrowable built from that body parsed as JSON, and every other status becomes
 * a bare ApiErrorThrowable.
 */
package com.galralor.restaurantapp.data.api;

import android.util.Log;

import com.galralor.restaurantapp.data.api.model.ErrorResponse;
import com.google.gson.GsonBuilder;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.io.IOException;

import org.reactivestreams.Publisher;

import retrofit2.Response;

public class ApiResponseErrorConverter<T> implements Function<Response<T>, Publisher<T>> {

    /**
     * Emitted when a successful response has no body; when it is null, the Flowable completes
     * without items instead.
     */
    private final T mEmptyObject;

    public ApiResponseErrorConverter(T emptyObject) {
        mEmptyObject = emptyObject;
    }

    public ApiResponseErrorConverter() {
        mEmptyObject = null;
    }

    @Override
    public Flowable<T> apply(Response<T> response) throws RuntimeException {
        switch (response.code()) {
            case 200:
            case 204:
                if (response.body() != null) {
                    return Flowable.just(response.body());
                } else {
                    return mEmptyObject == null ? Flowable.empty() : Flowable.just(mEmptyObject);
                }
            case 403:
                if (response.errorBody() != null) {
                    ErrorResponse errorResponse = null;
                    // A read failure is only logged, so the error is still emitted, carrying a
                    // null ErrorResponse.
                    try {
                        String errorString = response.errorBody().string();
                        errorResponse = new GsonBuilder()
                                .create()
                                .fromJson(errorString, ErrorResponse.class);
                    } catch (IOException e) {
                        Log.e("ApiResponseConverter", "parsing error", e);
                    }
                    return Flowable.error(new ApiErrorThrowable(errorResponse));
                }
            // A 403 that has no error body falls through to here.
            default:
                return Flowable.error(new ApiErrorThrowable());
        }
    }
}
