/*
 * Checks that one order in the server's JSON shape is parsed by Gson into OrdersResponse, stored
 * by LocalDatabaseManager.addOrder and read back through getOrderFromDb. The steps run in order:
 * set up the database, parse, store, then read. Every assertion therefore checks what comes back
 * from storage, not the parsed object.
 */
package com.galralor.restaurantapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.galralor.restaurantapp.data.api.model.OrdersResponse;
import com.galralor.restaurantapp.models.OrderDB;
import com.galralor.restaurantapp.models.OrderItemDB;
import com.google.gson.Gson;
import com.raizlabs.android.dbflow.config.FlowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An order as the server sends it is parsed the way Retrofit's Gson converter parses the orders
 * response, stored by LocalDatabaseManager.addOrder into SQLite and read back from the database.
 * A plain Application is used and FlowManager.init called here, as BaseApplication would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrderStorageTest {

    /**
     * The JSON is written with single quotes, and replace turns them into double quotes, so it
     * needs no escaping. The order has two lines: a Pizza with one option, and a delivery_fee
     * line. The asserts below expect the delivery_fee line to become the order's delivery fee and
     * tax, not an item.
     */
    private static final String ORDERS_JSON = ("{'entries':[{'id':501,'status':'pending','type':'delivery',"
            + "'total_price':31.5,'sub_total_price':27.0,'currency':'EUR','client_first_name':'Ana',"
            + "'client_last_name':'Lee','client_phone':'+33 1 23','outside_delivery':true,'expire_in':300,"
            + "'table_number':'7','tax_list':[{'type':'item','rate':10.0,'value':2.7},"
            + "{'type':'delivery','rate':20.0,'value':0.5}],"
            + "'items':[{'id':9001,'order_id':501,'type':'item','name':'Pizza','quantity':2,'price':12.0,"
            + "'total_item_price':27.0,'parent_id':-1,'options':[{'id':77,'order_item_id':9001,"
            + "'group_name':'Size','name':'Large','price':1.5,'quantity':2}]},"
            + "{'id':9002,'order_id':501,'type':'delivery_fee','name':'Delivery','total_item_price':4.5,"
            + "'tax_rate':20.0,'tax_value':0.5,'options':[]}]}]}").replace('\'', '"');

    @Test
    public void serverOrderIsStoredAndReadBackWhole() {
        Context context = RuntimeEnvironment.getApplication();
        FlowManager.init(context);
        // Drops the manager singleton so that getInstance below builds a new one on this test's
        // application context.
        LocalDatabaseManager.deleteInstance();
        LocalDatabaseManager db = LocalDatabaseManager.getInstance(context);

        OrdersResponse response = new Gson().fromJson(ORDERS_JSON, OrdersResponse.class);
        db.addOrder(response.getEntries().get(0));

        // The name joins the first and last names with a space. The expire_in of 300 that was sent
        // is stored as 240, which is 60 s less. The second tax entry is the delivery tax, with
        // value 0.5.
        OrderDB order = db.getOrderFromDb(501);
        assertEquals(OrderState.PENDING, order.getState());
        assertEquals("Ana Lee", order.getName());
        assertEquals(31.5, order.getTotalPrice(), 0);
        assertEquals(Boolean.TRUE, order.getOutsideDelivery());
        assertEquals(240, order.getExpireIn());
        assertEquals("7", order.getTableNumber());
        assertEquals(2, order.getTaxList().size());
        assertEquals(0.5, order.getTaxList().get(1).value, 0);

        // Only the Pizza is kept as an item. The delivery_fee line reappears through
        // getDeliveryFee (4.5) and getDeliveryTaxAbs (0.5).
        assertEquals(1, order.getItems().size());
        OrderItemDB pizza = order.getItems().get(0);
        assertEquals("Pizza", pizza.getName());
        assertEquals(2, pizza.getQuantity());
        assertEquals(1, pizza.getOptions().size());
        assertEquals("Large", pizza.getOptions().get(0).getName());
        assertEquals(4.5, order.getDeliveryFee(), 0);
        assertEquals(0.5, order.getDeliveryTaxAbs(), 0);

        // One stored order gives one index entry, and storing it stamps a local receive time above
        // zero.
        assertEquals(1, db.getIndexCount());
        assertTrue(db.getLocalTimeReceived(501) > 0);
    }
}
