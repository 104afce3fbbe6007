/*
 * Result holder for RestTask: response text, and an HTTP code that defaults to -1.
 */
package com.galralor.restaurantapp;

public class RestResponse {

    public String mResponse = "";
    public int mCode = -1;

    public RestResponse(){

    }
}
