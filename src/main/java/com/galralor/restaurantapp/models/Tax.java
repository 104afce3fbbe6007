/*
 * Gson model of one tax entry, mapping the JSON keys rate, type and value onto public fields.
 */
package com.galralor.restaurantapp.models;

import com.google.gson.annotations.SerializedName;

public class Tax {

    @SerializedName("rate")
    public double rate;

    @SerializedName("type")
    public String type;

    @SerializedName("value")
    public double value;
}
