/*
 * Holds one order as read from JSON through Gson field names and stored through DBFlow's
 * BaseModel, with getters that shape the raw fields for display. Its line items come from
 * mAllItemList, which getAllItems fills from the OrderItemDB table by order id when the list is
 * missing or empty. Every item filter, and the delivery fee, delivery tax and tip getters, walks
 * that list and picks entries by their type string. Order state and the confirmed and fulfill
 * times stay as strings, and Utils converts them on each get or set.
 */
package com.galralor.restaurantapp.models;

import com.galralor.restaurantapp.OrderState;
import com.galralor.restaurantapp.utils.Utils;
import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class OrderDB extends BaseModel {

    @SerializedName("id")
    int mId = -1;

    @SerializedName("total_price")
    double mTotalPrice = 0;

    @SerializedName("client_first_name")
    String mFirstNameOfClient = "";

    @SerializedName("client_last_name")
    String mLastNameOfClient = "";

    @SerializedName("client_email")
    String mEmailOfClient = "";

    @SerializedName("client_phone")
    String mPhoneOfClient = "";

    @SerializedName("client_phone_national")
    String mPhonePretty = "";

    @SerializedName("client_address")
    String mAddressOfClient = "";

    @SerializedName("currency")
    String mCurrency = "";

    /**
     * Kept as the raw status string; getState and setState convert it through Utils, so only
     * strings Utils understands round-trip.
     */
    @SerializedName("status")
    String mState = "";

    @SerializedName("delivery_time")
    int mDeliveryTime = 0;

    @SerializedName("confirmed_at")
    String mDateConfirmed = "";

    @SerializedName("instructions")
    String mInstructions = "";

    @SerializedName("type")
    String mType = "";

    @SerializedName("latitude")
    float mLatitude = 0;

    @SerializedName("longitude")
    float mLongitude = 0;

    @SerializedName("sub_total_price")
    double mSubtotal = 0;

    @SerializedName("taxes")
    double mTaxes = 0;

    /**
     * Boxed Boolean, so a JSON null leaves it null and getOutsideDelivery can return null rather
     * than false.
     */
    @SerializedName("outside_delivery")
    Boolean mOutsideDelivery = false;

    @SerializedName("delivery_payment")
    String mDeliveryPayment = "";

    @SerializedName("pickup_payment")
    String mPickupPayment = "";

    @SerializedName("sales_tax_type")
    String mTaxType = "";

    @SerializedName("sales_tax_label")
    String mTaxLabel = "";

    @SerializedName("sales_tax")
    double mTaxPercent = 0;

    @SerializedName("items_taxes")
    double mTaxItemsAbs = 0;

    /**
     * Read as a flag by getIsPostponed: only the value 1 counts as postponed, so 0, 2 or -1 all
     * read as not postponed.
     */
    @SerializedName("postpone")
    int mPostpone = 0;

    /**
     * Returned 60 lower by getExpireIn, so a stored 300 reads back as 240.
     */
    @SerializedName("expire_in")
    long mExpireIn = 0;

    @SerializedName("fulfill_time")
    String mFulfillTime = "";

    @SerializedName("pin_skipped")
    Boolean mPinSkipped = false;

    // ie: GMT+10:00 return value raw offset = 600min
    @SerializedName("timezone_offset_minutes")
    int mTimezoneOffsetMin = -1;

    @SerializedName("persons")
    int mPersons = 1;

    @SerializedName("payment")
    String mPayment = "";

    @SerializedName("payment_method_name")
    String mPaymentMethodName = "";

    @SerializedName("payment_provider_name")
    String mPaymentProviderName = "";

    @SerializedName("tracker")
    String mTracker = "";

    // this is the new info for mTaxPercent and mTaxItemsAbs
    @SerializedName("tax_list")
    TaxList mTaxList = null;

    @SerializedName("table_number")
    String mTableNumber = "";

    @SerializedName("items")
    public List<OrderItemDB> mAllItemList;


    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getAddress() {
        return mAddressOfClient;
    }

    /**
     * Joins first and last name with one space and no trimming, so an empty last name "Ann" plus
     * "" gives "Ann " and two empty names give a single space.
     */
    public String getName() {
        return mFirstNameOfClient + " " + mLastNameOfClient;
    }

    public String getPhone() {
        return mPhoneOfClient;
    }

    public String getPhonePretty() {
        // Falls back to the raw phone when the national form is null or empty, so a blank national
        // form still shows a number.
        if (mPhonePretty == null || mPhonePretty.isEmpty()) {
            return mPhoneOfClient;
        }

        return mPhonePretty;
    }

    public String getEmail() {
        return mEmailOfClient;
    }

    public TaxList getTaxList() {
        // Orders without tax_list get a one-entry list built from the older flat tax fields, so
        // callers never see null here.
        if (mTaxList == null) {
            return getFallbackTaxList();
        }

        return mTaxList;
    }

    private TaxList getFallbackTaxList() {
        TaxList fallbackTaxList = new TaxList();

        Tax fallbackTax = new Tax();
        // With mTaxPercent 8.5 and mTaxItemsAbs 3.40, the fallback is a single "item" tax of rate
        // 8.5 and value 3.40.
        fallbackTax.type = "item";
        fallbackTax.rate = mTaxPercent;
        fallbackTax.value = mTaxItemsAbs;

        fallbackTaxList.add(fallbackTax);

        return fallbackTaxList;
    }

    public List<OrderItemDB> getAllItems() {

        // Queries only when the list is null or empty, and stores the result; an order with no
        // stored items runs the query again on every call.
        if (mAllItemList == null || mAllItemList.isEmpty()) {
            mAllItemList  = SQLite.select()
                    .from(OrderItemDB.class)
                    .where(OrderItemDB_Table.mOrderId.eq(mId))
                    .queryList();
        }

        return mAllItemList;
    }

    public ArrayList<OrderItemDB> getItems() {
        ArrayList<OrderItemDB> allItems = new ArrayList<>();
        Iterator<OrderItemDB> iterator = getAllItems().iterator();

        while (iterator.hasNext()) {
            OrderItemDB item = iterator.next();

            // Top-level menu items: type exactly "item" with parent id -1, the default that marks
            // an item with no parent.
            if (item.getType().contentEquals("item") && item.getParentId() == -1) {
                allItems.add(item);
            }
        }

        return allItems;
    }

    // Menu items that belong to a parent (promotion) item
    public ArrayList<OrderItemDB> getItemsOnPromo() {
        // Same walk as getItems with the parent test reversed: "item" entries whose parent id is
        // not -1.
        ArrayList<OrderItemDB> allItems = new ArrayList<>();
        Iterator<OrderItemDB> iterator = getAllItems().iterator();

        while (iterator.hasNext()) {
            OrderItemDB item = iterator.next();

            if (item.getType().contentEquals("item") && item.getParentId() != -1) {
                allItems.add(item);
            }
        }

        return allItems;
    }

    /**
     * Collects both promotion item types, "promo_item" and "promo_cart_item", in list order.
     */
    public ArrayList<OrderItemDB> getPromotionsItems() {
        ArrayList<OrderItemDB> allItems = new ArrayList<>();
        Iterator<OrderItemDB> iterator = getAllItems().iterator();

        while (iterator.hasNext()) {
            OrderItemDB item = iterator.next();

            if (item.getType().contentEquals("promo_item") || item.getType().contentEquals("promo_cart_item")) {
                allItems.add(item);
            }
        }

        return allItems;
    }

    public ArrayList<OrderItemDB> getPromotionsCart() {
        ArrayList<OrderItemDB> allItems = new ArrayList<>();
        Iterator<OrderItemDB> iterator = getAllItems().iterator();

        while (iterator.hasNext()) {
            OrderItemDB item = iterator.next();

            if (item.getType().contentEquals("promo_cart")) {
                allItems.add(item);
            }
        }

        return allItems;
    }

    public boolean hasItemsOfType(String itemType) {
        // Builds the whole filtered list just to test its size, so it costs the same walk as
        // getItemsByType.
        return getItemsByType(itemType).size() > 0;
    }

    public ArrayList<OrderItemDB> getItemsByType(String itemType) {

        ArrayList<OrderItemDB> allItems = new ArrayList<>();
        Iterator<OrderItemDB> iterator = getAllItems().iterator();

        while (iterator.hasNext()) {
            OrderItemDB item = iterator.next();

            // contentEquals is exact and case-sensitive, so "Tip" does not match "tip"; a null
            // type on any item would throw here.
            if (item.getType().contentEquals(itemType)) {
                allItems.add(item);
            }
        }

        return allItems;
    }

    public double getTotalPrice() { return mTotalPrice; }

    public OrderState getState() {
        // Converted on every call; mState defaults to "", so an order with no status passes "" to
        // Utils.
        return Utils.orderStateFromStr(mState);
    }

    public void setState(OrderState state) {
        this.mState = Utils.orderStateToStr(state);
    }

    public void setDeliveryTime(int deliveryTime) {
        this.mDeliveryTime = deliveryTime;
    }

    public int getDeliveryTime() {
        return mDeliveryTime;
    }

    public Date getDateConfirmed() {
        // Parsed from the stored UTC string on every call; getDateConfirmedUTCStr returns the
        // unparsed form.
        return Utils.getDateFromUTCString(mDateConfirmed);
    }

    public String getDateConfirmedUTCStr() {
        return mDateConfirmed;
    }

    public void setDateConfirmed(String dateConfirmed) {
        this.mDateConfirmed = dateConfirmed;
    }

    public String getFulfillTimeUTCStr() {
        return mFulfillTime;
    }

    public void setFulfillTime(String fulfillTime) {
        this.mFulfillTime = fulfillTime;
    }

    public String getInstructions() { return mInstructions; }

    public String getType() { return mType; }

    public String getCurrency() {
        return mCurrency;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public float getLongitude() {
        return mLongitude;
    }

    public double getSubtotal() {
        return mSubtotal;
    }

    public double getTaxes() { return mTaxes; }

    public double getDeliveryFee() {
        // Returns 0.00 when no "delivery_fee" item exists; with several, each match overwrites the
        // last, so the final one in list order wins.
        List<OrderItemDB> orderItems = getAllItems();
        double dTotalDeliveryFee;

        dTotalDeliveryFee = 0.00;
        for (Iterator<OrderItemDB> iterator = orderItems.iterator(); iterator.hasNext(); ) {
            OrderItemDB item = iterator.next();
            if (item.getType().contentEquals("delivery_fee")) {
                dTotalDeliveryFee = item.getTotalItemPrice();
            }
        }
        return dTotalDeliveryFee;
    }

    public Boolean getOutsideDelivery() { return mOutsideDelivery; }

    public String getTaxType() {
        return mTaxType;
    }

    public String getTaxLabel() {
        return mTaxLabel;
    }

    public double getTaxPercent() { return mTaxPercent; }

    /**
     * Takes its rate from the same "delivery_fee" item as getDeliveryFee, last match winning, and
     * 0 when there is none.
     */
    public double getDeliveryTaxPercent() {
        List<OrderItemDB> orderItems = getAllItems();
        double dDeliveryTaxPercent = 0;
        for (Iterator<OrderItemDB> iterator = orderItems.iterator(); iterator.hasNext(); ) {
            OrderItemDB item = iterator.next();
            if (item.getType().contentEquals("delivery_fee")) {
                dDeliveryTaxPercent = item.getTaxRate();
            }
        }
        return dDeliveryTaxPercent;
    }

    public double getItemsTaxAbs() {
        return mTaxItemsAbs;
    }

    /**
     * The delivery tax amount comes from the "delivery_fee" item's tax value, not from the order's
     * own tax fields.
     */
    public double getDeliveryTaxAbs() {

        List<OrderItemDB> items = getAllItems();
        double dDeliveryTax = 0;
        for (Iterator<OrderItemDB> iterator = items.iterator(); iterator.hasNext(); ) {
            OrderItemDB orderItem = iterator.next();

            if (orderItem.getType().contentEquals("delivery_fee")) {
                dDeliveryTax = orderItem.getTaxValue();
            }
        }
        return dDeliveryTax;
    }

    public Boolean getIsPostponed() {
        if (mPostpone == 1)
            return true;
        else
            return false;
    }

    /**
     * Subtracts 60 from the stored value on every read: a stored 60 gives 0 and anything below 60
     * gives a negative result.
     */
    public long getExpireIn() { return mExpireIn - 60; }

    public Date getFulfillTime() {
        return Utils.getDateFromUTCString(mFulfillTime);
    }

    public Boolean getPinSkipped() { return mPinSkipped; }

    public double getTipAbs() {
        // Like getDeliveryFee: the total price of the last "tip" item, or 0 when the order has
        // none.
        List<OrderItemDB> orderItems = getAllItems();
        double dTip = 0;
        for(Iterator<OrderItemDB> iterator = orderItems.iterator(); iterator.hasNext();) {
            OrderItemDB item = iterator.next();
            if (item.getType().contentEquals("tip")) {
                dTip = item.getTotalItemPrice();
            }
        }

        return dTip;
    }

    public String getIntegrationPaymentProvider() { return mIntegrationPaymentProvider; }
    public float getIntegrationPaymentAmount() { return mIntegrationPaymentAmount; }
    public String getIntegrationPaymentName() { return mIntegrationPaymentName; }

    /**
     * No defaults, so these stay null or 0 when the JSON omits them; the getters above return them
     * as they are.
     */
    @SerializedName("integration_payment_provider")
    String mIntegrationPaymentProvider;
    @SerializedName("integration_payment_amount")
    float mIntegrationPaymentAmount;
    @SerializedName("integration_payment_name")
    String mIntegrationPaymentName;

    // timezone_offset_minutes
    public int getTimezoneOffsetMin() {
        return mTimezoneOffsetMin;
    }

    public int getNbPersons() {
        return mPersons;
    }

    public String getPayment() {
        // Falls back to the delivery or pickup payment only when mPayment is null; mPayment
        // defaults to "", so a payment left unset by JSON returns "" and a type other than
        // "delivery" or "pickup" leaves a null payment as null.
        String payment = mPayment;

        if (payment == null) {
            if (mType.contentEquals("delivery")) {
                payment = mDeliveryPayment;
            } else if (mType.contentEquals("pickup")) {
                payment = mPickupPayment;
            }
        }

        return payment;
    }

    public String getTracker() {
        return mTracker;
    }

    public String getPaymentMethodName() {
        return mPaymentMethodName;
    }

    public String getPaymentProviderName() {
        return mPaymentProviderName;
    }

    public String getTableNumber() { return mTableNumber; }
}
