/*
 * Holds one option row for an order item: its id, the order item id, group name, name, price and
 * quantity. It is a DBFlow model whose fields Gson can fill from JSON keys such as "order_item_id"
 * and "price".
 */
package com.galralor.restaurantapp.models;

import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.structure.BaseModel;

public class OptionDB extends BaseModel {

    @SerializedName("id")
    int mId = -1;
    @SerializedName("order_item_id")
    int mOrderItemId = -1;
    @SerializedName("group_name")
    String mGroupName = "";
    @SerializedName("name")
    String mName = "";
    @SerializedName("price")
    double mPrice = 0;
    /**
     * Gson builds the object through the implicit no-argument constructor, so a JSON object
     * without "quantity" leaves this at 1.
     */
    @SerializedName("quantity")
    int mQuantity = 1;

    public String getName() {
        return mName;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public int GetQuantity() {
        return mQuantity;
    }

    public int getOrderItemId(){
        return mOrderItemId;
    }

    public void setOrderItemId(int id){
        mOrderItemId = id;
    }
}
