/*
 * Robolectric tests of DataStore's order table. One test round-trips a JSON-built order through
 * save, getById and a Parcel. The other saves bare orders with different statuses and flags,
 * checks which ones each query returns, then runs cleanup and delete. Each test gets its own store
 * on the test application, closed after it.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.OrderExtra;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Rate;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    private final DataStore store = new DataStore(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        store.close();
    }

    @Test
    public void orderSurvivesSaveAndParcel() throws Exception {
        Order order = new Order(new JSONObject("{\"id\":7,\"status\":4,"
            + "\"source\":{\"city\":\"Москва\",\"street\":\"Тверская\",\"house\":\"\",\"lat\":55.7,\"lon\":37.6},"
            + "\"rate\":{\"id\":3,\"name\":\"Город\",\"local\":true,\"km\":12.5,\"base\":{\"id\":1}},"
            + "\"extras\":[{\"globalExtraId\":2,\"name\":\"Багаж\",\"price\":50,\"rateId\":3}]}"));
        // the binder changes the rate through the getter and then stores the order
        order.getRate().setFixedPrice(new BigDecimal("300.50"));
        store.orders.save(order);

        Parcel parcel = Parcel.obtain();
        store.orders.getById(7).writeToParcel(parcel, 0);
        // Rewinds to the start, because writing leaves the position at the end, where a read would
        // find nothing.
        parcel.setDataPosition(0);
        Order back = Order.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("Москва, Тверская", back.getSource().getFullAddress(RuntimeEnvironment.getApplication()));
        // A delta of 0 demands the exact double back.
        assertEquals(55.7, back.getSource().lat, 0);
        Rate rate = back.getRate();
        assertEquals(Integer.valueOf(3), rate.getId());
        assertTrue(rate.isLocal());
        assertEquals(Integer.valueOf(1), rate.getBaseRate().getId());
        // compareTo ignores scale, so 300.50 and 300.5 compare equal where equals would not.
        assertEquals(0, new BigDecimal("300.50").compareTo(rate.getFixedPrice()));
        assertEquals(0, new BigDecimal("12.5").compareTo(rate.getKmPrice()));
        OrderExtra extra = back.getExtras().get(0);
        assertEquals(2, extra.getGlobalExtraId());
        assertEquals("Багаж", extra.getName());
        assertEquals(0, BigDecimal.valueOf(50).compareTo(extra.getPrice()));
        assertEquals(Integer.valueOf(3), extra.getRateId());
    }

    @Test
    public void queriesPickOrdersByStatusAndReservation() {
        // The saved rows are ids 1 to 5 with statuses 100, 50, 95, 51 and none; orders 3 and 4 are
        // reserved and order 2 is free.
        save(1, 100, false, false);
        save(2, 50, false, true);
        save(3, 95, true, false);
        Order first = save(4, 51, true, false);
        save(5, null, false, false);
        // a later update keeps the order's place in creation order
        first.setStatus(2);
        // The status change reaches the table through update with the order's data; find below
        // expects status 2 back.
        store.orders.update(first.data);

        // Order 4 is expected first although order 2 was saved earlier, and after 4 is deleted
        // order 5 follows. So order 2, saved as free, is passed over both times.
        assertEquals(Integer.valueOf(4), store.orders.getFirstUnfinished().getId());
        assertEquals(Integer.valueOf(2), store.orders.find(4).status);
        // Orders 1 and 3, with statuses 100 and 95, are the completed ones. Order 3 was saved
        // reserved too, but only 4 is expected in the reserved list.
        assertEquals(Arrays.asList(1, 3), ids(store.orders.getCompleted()));
        assertEquals(Arrays.asList(4), ids(store.orders.getReserved()));

        // cleanup is expected to drop exactly orders 1 and 3, the two that getCompleted returned.
        store.orders.cleanup();
        assertEquals(Arrays.asList(2, 4, 5), ids(store.orders.getAll()));

        store.orders.delete(4);
        assertEquals(Integer.valueOf(5), store.orders.getFirstUnfinished().getId());
    }

    /**
     * Saves a bare order with only the id, the status and the two flags set, and returns it so a
     * test can update it later.
     */
    private Order save(int id, Integer status, boolean reserved, boolean free) {
        Order order = new Order();
        order.setId(id);
        order.setStatus(status);
        order.setReserved(reserved);
        order.setFree(free);
        store.orders.save(order);
        return order;
    }

    private static List<Integer> ids(List<OrderRecord> records) {
        List<Integer> ids = new ArrayList<>();
        for (OrderRecord r : records) {
            ids.add(r.getId());
        }
        return ids;
    }
}
