/*
 * HTTP verbs that RestClient.Execute switches on to build each request.
 */
package com.galralor.restaurantapp;

public enum RequestMethod {
    GET,
    POST,
    PUT,
    DELETE
};
