/*
 * Wraps the JSON "entries" array so Gson can read a list of orders.
 */
package com.galralor.restaurantapp.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OrderListDB {
    @SerializedName("entries")
    private ArrayList<OrderDB> mOrderList;

    public ArrayList<OrderDB> getOrderList() { return mOrderList; }
}
