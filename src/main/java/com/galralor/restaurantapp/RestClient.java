/*
 * Builds and runs one blocking HTTP request with OkHttp. Callers set a URL, parameters, an
 * optional raw body and headers, call Execute, and then read the code, body and message. GET sends
 * the parameters as an encoded query string; POST, PUT and DELETE send the raw body if one is set,
 * or else the parameters as a flat JSON object of strings. All instances share one lazily built
 * OkHttpClient, and a 460 response flags the app as outdated, restarts the main app and broadcasts
 * an update-needed action.
 */
package com.galralor.restaurantapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galralor.restaurantapp.utils.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class RestClient {

    /**
     * Shared by every RestClient so OkHttp can reuse connections; it is built in executeRequest on
     * the first request.
     */
    private static OkHttpClient mHttpClient;

    private String mUrl;
    private ContentValues mParams;
    private ContentValues mHeaders;
    private String mUser;
    private String mPassword;
    private String mBody;

    /**
     * The result fields keep their values from the last request; after an IOException only
     * mResponseCode changes, so body and message stay from any earlier call, or null on a new
     * client.
     */
    private String mResponse;
    private String mMessage;
    private int mResponseCode;

    private Context mContext = null;

    public RestClient(Context context){
        super();

        mContext = context;

        // 0 means no request has run yet, and -1 means the last request failed with an
        // IOException.
        mResponseCode = 0;

        // Stays empty if the package lookup fails, and is still sent as the version header.
        String versionName = "";
        try {
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mUrl = null;
        mParams = new ContentValues();
        mHeaders = new ContentValues();

        // Default headers go on every request; calling AddHeader with the same name replaces the
        // value, because ContentValues keeps one value per key.
        AddHeader("Accept", "application/json");
        AddHeader("Content-Type", "application/json; charset=UTF-8");
        AddHeader("GLF-Client", "ANDROID_R");
        AddHeader("GLF-Client-Version", versionName);
        AddHeader("User-Agent", Utils.getDeviceInfoJsonStr(mContext));
        mBody = null;

        mUser = null;
        mPassword = null;
    }

    public  String getResponse(){
        return mResponse;
    }

    public String getErrorMessage() {
        return mMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public void SetUrl(String url) {
        mUrl = url;
    }

    /**
     * value.toString() is stored, so a null value throws here; each name keeps only its last
     * value.
     */
    public void AddParam(String name, Object value) {
        mParams.put(name, value.toString());
    }

    public void AddBody(String body) {
        mBody = body;
    }

    public void AddHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    /**
     * Blocking network call, so it must run off the main thread, as RestTask does. mUrl must be
     * set first, and network failures are caught in executeRequest and reported through the
     * response code instead of thrown.
     */
    public void Execute(RequestMethod method) throws Exception {
        switch(method) {
            case GET: {
                //add parameters
                String combinedParams = "";
                // Example: params a=1 and b="x y" give "?a=1&b=x+y", in map order; the length
                // check puts "&" before every pair except the first, and the keys are not encoded.
                if(mParams.size() > 0){
                    combinedParams += "?";
                    for (Map.Entry<String, Object> entry : mParams.valueSet()) {
                        String paramString =  entry.getKey() + "=" +  URLEncoder.encode(entry.getValue().toString(),"UTF-8");
                        if(combinedParams.length()>1){
                            combinedParams  += "&" + paramString;
                        }else{
                            combinedParams += paramString;
                        }
                    }
                }

                Request.Builder request = new Request.Builder().url(mUrl + combinedParams);

                //add headers
                for (Map.Entry<String, Object> entry : mHeaders.valueSet()) {
                    request.addHeader(entry.getKey(), entry.getValue().toString());
                }

                executeRequest(request.build());

                break;
            }
            case POST: {

                LogMng.addNewLog(mContext, "RestClient POST - 1");

                JSONObject jsonObj = new JSONObject();
                for (Map.Entry<String, Object> entry : mParams.valueSet()) {
                    jsonObj.put(entry.getKey(), entry.getValue().toString());
                }

                LogMng.addNewLog(mContext, "RestClient POST - 2");

                // A body set by AddBody takes precedence, and the parameters are then ignored.
                String json = mBody;
                if(json == null){
                    json = jsonObj.toString();
                }

                LogMng.addNewLog(mContext, "RestClient POST - 3");

                Request.Builder request = new Request.Builder().url(mUrl);

                LogMng.addNewLog(mContext, "RestClient POST - 4");

                //add headers
                for (Map.Entry<String, Object> entry : mHeaders.valueSet()) {
                    request.addHeader(entry.getKey(), entry.getValue().toString());
                }

                request.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json));

                LogMng.addNewLog(mContext, "RestClient POST - 5");

                Request req = request.build();

                LogMng.addNewLog(mContext, "RestClient POST - just before executeRequest");

                executeRequest(req);

                break;
            }
            case PUT: {

                JSONObject jsonObj = new JSONObject();
                for (Map.Entry<String, Object> entry : mParams.valueSet()) {
                    jsonObj.put(entry.getKey(), entry.getValue().toString());
                }
                String json = mBody;
                if (json == null) {
                    json = jsonObj.toString();
                }

                Request.Builder request = new Request.Builder().url(mUrl);

                //add headers
                for (Map.Entry<String, Object> entry : mHeaders.valueSet()) {
                    request.addHeader(entry.getKey(), entry.getValue().toString());
                }

                request.put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json));

                executeRequest(request.build());

                break;
            }
            case DELETE: {

                //add parameters
                JSONObject jsonObj = new JSONObject();
                for (Map.Entry<String, Object> entry : mParams.valueSet()) {
                    jsonObj.put(entry.getKey(), entry.getValue().toString());
                }
                String json = mBody;
                if (json == null) {
                    json = jsonObj.toString();
                }

                Request.Builder request = new Request.Builder().url(mUrl);

                //add headers
                for (Map.Entry<String, Object> entry : mHeaders.valueSet()) {
                    request.addHeader(entry.getKey(), entry.getValue().toString());
                }

                // DELETE carries a JSON body built the same way as for POST and PUT.
                request.delete(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json));

                executeRequest(request.build());

                break;
            }
        }
    }

    private void executeRequest(Request request) {
        if (mHttpClient == null) {
            // The timeouts are fixed at the first build and then apply to every later request from
            // every instance.
            mHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            LogMng.addNewLog(mContext, "OkHttpClient - created");
        }

        LogMng.addNewLog(mContext, "OkHttpClient - executeRequest");

        Response response;
        try {
            response = mHttpClient.newCall(request).execute();
            mResponseCode = response.code();
            // body().string() reads the whole response into memory.
            mResponse = response.body().string();
            mMessage = response.message();
        } catch (IOException e) {
            e.printStackTrace();
            mResponseCode = -1;

            LogMng.addNewLog(mContext, "OkHttpClient makeRequest error - " + e.getMessage());
        }

        LogMng.addNewLog(mContext, "OkHttpClient makeRequest responseCode - " + mResponseCode);

        if (mContext != null) {

            // the server answers 460 when the app version is outdated
            if (mResponseCode == 460) {
                Utils.setIsOldVersion(mContext, true);
                Utils.startMainApp(mContext, true);

                Intent intent = new Intent();
                intent.setAction("com.galralor.restaurantapp.APP_NEEDS_UPDATE");
                mContext.sendBroadcast(intent);
            }
        }

    }
}
