/*
 * Holds one order line, read from JSON through Gson and stored in the `OrderItemDB` table through
 * DBFlow. Its parent id and type string let OrderDB sort lines into plain items, items inside
 * promotions, promotions, delivery fees and tips.
 */
package com.galralor.restaurantapp.models;

import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;

public class OrderItemDB extends BaseModel {

    @SerializedName("id")
    public int mId = -1;

    @SerializedName("order_id")
    public int mOrderId = -1;

    @SerializedName("quantity")
    public int mQuantity = 1;

    @SerializedName("name")
    public String mName = "";

    @SerializedName("price")
    public double mPrice = 0;

    @SerializedName("total_item_price")
    public double mTotalPrice = 0;

    @SerializedName("instructions")
    public String mInstructions = "";

    /**
     * -1 marks a line with no parent; OrderDB treats any other value as an item belonging to a
     * promotion.
     */
    @SerializedName("parent_id")
    public int mParentId = -1;

    @SerializedName("discount")
    public double mDiscount = 0;

    @SerializedName("type")
    public String mType = "";

    @SerializedName("tax_rate")
    public double mTaxRate = 0;

    @SerializedName("tax_value")
    public double mTaxValue = 0;

    /**
     * Has no table column, so a row loaded from the database starts without options until
     * getOptions queries them.
     */
    @SerializedName("options")
    public List<OptionDB> mOptionList;


    public int getQuantity() {
        return mQuantity;
    }

    public String getName() {
        return mName;
    }

    public double getPrice() {
        return mPrice;
    }

    public double getTotalItemPrice() { return mTotalPrice; }

    public List<OptionDB> getOptions() {

        // Loads options whose order item id matches mId when the list is null or empty, keeping
        // the result; an item with no options re-queries on every call.
        if (mOptionList == null || mOptionList.isEmpty()) {
            mOptionList = SQLite.select()
                    .from(OptionDB.class)
                    .where(OptionDB_Table.mOrderItemId.eq(mId))
                    .queryList();
        }

        return mOptionList;
    }

    public String getInstructions() {
        return mInstructions;
    }

    /**
     * Widens the int field to long; -1 still compares equal to -1 in OrderDB's checks.
     */
    public long getParentId() {
        return mParentId;
    }

    public double getDiscount() {
        return mDiscount;
    }

    public String getType() {
        return mType;
    }

    public int getId() {
        return mId;
    }

    public double getTaxRate() { return mTaxRate; }

    public double getTaxValue() { return mTaxValue; }

    public int getOrderId() {
        return mOrderId;
    }

    public void setOrderId(int orderId) {
        this.mOrderId = orderId;
    }
}
