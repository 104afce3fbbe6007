/*
 * Holds one push notification payload that Gson fills from JSON, where keys missing from the
 * payload keep their defaults: -1 for ids and an empty string for text. getType turns the raw type
 * text into a PushType.
 */
package com.galralor.restaurantapp.socketHeartbeat;

import com.google.gson.annotations.SerializedName;

public class PushNotif {
    public enum PushType {
        UNKNOWN,
        ORDER,
        OPEN,
        EMAIL_CHANGED
    }

    @SerializedName("type")
    String mType = "";

    @SerializedName("restaurant_id")
    int mRestaurantId = -1;

    @SerializedName("order_id")
    int mOrderId = -1;

    @SerializedName("user_id")
    int mUserId = -1;

    @SerializedName("new_email")
    String mNewEmail = "";

    public int getOrderId() {
        return mOrderId;
    }

    public PushType getType() {
        PushType result = PushType.UNKNOWN;

        // Matching is exact and case-sensitive, so "Order" or an empty type yields UNKNOWN.
        switch (mType) {
            case "order":
                result = PushType.ORDER;
                break;
            case "open":
                result = PushType.OPEN;
                break;
            case "email_changed":
                result = PushType.EMAIL_CHANGED;
                break;
        }

        return result;
    }

    public String getEmail() {
        return mNewEmail;
    }
}
