/*
 * Runs a RestClient off the main thread. It takes the client and then the RequestMethod as
 * arguments and returns the client's body and code; exceptions are only printed.
 */
package com.galralor.restaurantapp;

import android.os.AsyncTask;

public class RestTask extends AsyncTask<Object, Void, RestResponse> {



    @Override
    protected RestResponse doInBackground(Object... objects) {

        RestResponse resp = new RestResponse();

        RestClient client = (RestClient)objects[0];
        RequestMethod method = (RequestMethod)objects[1];

        try {
            client.Execute(method);
        } catch (Exception e) {
            e.printStackTrace();
        }

        resp.mResponse = client.getResponse();
        resp.mCode = client.getResponseCode();

        return resp;
    }
}
