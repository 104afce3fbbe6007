/*
 * Holds local state for one order as a DBFlow model: its read and print flags, when it was
 * received and the restaurant user. Gson can also fill the fields from JSON keys such as "id" and
 * "is_read".
 */
package com.galralor.restaurantapp.models;

import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.structure.BaseModel;

public class ExtraOrderDB extends BaseModel {

    /**
     * -1 is kept by the no-argument constructor until an id is set; because this field is the
     * table's primary key, every instance left at -1 shares one key.
     */
    @SerializedName("id")
    int mOrderId = -1;
    @SerializedName("is_read")
    Boolean mIsRead = false;
    @SerializedName("print_success")
    Boolean mPrintSuccess = false;
    @SerializedName("time_received")
    long mTimeReceived = 0;
    @SerializedName("restaurant_user_id")
    int mRestaurantUserId = 0;

    public ExtraOrderDB() {
    }

    public ExtraOrderDB(int orderId) {
        mOrderId = orderId;
    }

    public boolean getIsRead() {
        return mIsRead;
    }

    public void setIsRead(boolean isRead) {
        mIsRead = isRead;
    }

    public boolean getIsPrinted() {
        return mPrintSuccess;
    }

    public void setIsPrinted(boolean printSuccess) {
        mPrintSuccess = printSuccess;
    }

    public long getTimeReceived() {
        return mTimeReceived;
    }

    public void setTimeReceived(long timeReceived) {
        mTimeReceived = timeReceived;
    }

    public int getOrderId() {
        return mOrderId;
    }

    public int getRestaurantUserId() {
        return mRestaurantUserId;
    }

    public void setRestaurantUserId(int restaurantUserId) {
        mRestaurantUserId = restaurantUserId;
    }
}
