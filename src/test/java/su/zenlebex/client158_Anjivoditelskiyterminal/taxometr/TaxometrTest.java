/*
 * Tests the taximeter of a freshly built SkatService that has two rates loaded from the "rates"
 * preference. Each test starts the meter through the binder and advances time by idling the main
 * looper, which is counted as standing unless GPS fixes arrive through locationMonitor. It then
 * checks estimateFare, the check text, taxometr's current price and distance, or the result
 * delivered to a registered TaximeterCallback.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.taxometr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.OrderExtra;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Rate;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.TaximeterData;
import su.zenlebex.client158_Anjivoditelskiyterminal.service.SkatService;
import su.zenlebex.client158_Anjivoditelskiyterminal.service.SkatServiceBinder;
import su.zenlebex.client158_Anjivoditelskiyterminal.service.TaximeterCallback;

@RunWith(RobolectricTestRunner.class)
public class TaxometrTest {
    /**
     * Rate 1 charges landing, per km and per minute, with freeWait 3 giving the first test its
     * three free standing minutes; rate 2 adds fixedPrice 300, which the second test expects to
     * replace the computed sum.
     */
    private static final String RATES = "[{\"id\":1,\"name\":\"Город\",\"landing\":100,\"km\":20.3,\"minute\":10,\"freeWait\":3},"
            + "{\"id\":2,\"name\":\"Фикс\",\"fixedPrice\":300,\"landing\":100,\"km\":20,\"minute\":10}]";

    private SkatService service;
    private SkatServiceBinder binder;

    @Before
    public void setUp() {
        service = Robolectric.buildService(SkatService.class).create().get();
        binder = (SkatServiceBinder) service.onBind(new Intent());
        // The rates must be committed before reloadRates, which loads them into the taximeter.
        service.settings.edit().putString("rates", RATES).commit();
        service.taxometr.reloadRates();
    }

    /**
     * Only the latitude varies, so a step of 0.01 degrees is about 1113 m, the figure the last
     * test asserts.
     */
    private void fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(37.6);
        service.locationMonitor.onLocationChanged(location);
    }

    @Test
    public void fareIsLandingPlusDistancePlusStandingBeyondFreeMinutesPlusExtras() throws Exception {
        assertTrue(binder.startTaximeter(1));
        // 10 minutes standing, 3 of them free
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
        // One extra priced 50 is added, and the distance of 2500 m is passed to estimateFare, so
        // the sum traces as 100 + 50.75 + 70 + 50 = 270.75.
        binder.setExtras(Collections.singletonList(
                new OrderExtra(new JSONObject("{\"globalExtraId\":5,\"name\":\"Багаж\",\"price\":50}"))));

        // 100 + 2.5 km x 20.30 + 7 min x 10 + 50
        assertEquals(270.75, binder.estimateFare(2500, true, true), 0.001);
    }

    @Test
    public void fixedPriceReplacesTheSum() throws Exception {
        binder.startTaximeter(2);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));

        // 5000 m and 10 minutes are passed, yet the fare is exactly the rate's fixedPrice.
        assertEquals(300.0, binder.estimateFare(5000, true, true), 0.001);

        // an order's rate without an id is its own
        service.taxometr.start(new Order(new JSONObject("{\"id\":5,\"status\":4,\"rate\":{\"fixedPrice\":180}}")), false, true);
        // compareTo ignores scale, unlike BigDecimal.equals, so 180 and 180.00 both pass.
        assertEquals(0, new BigDecimal(180).compareTo(service.taxometr.getCurrentPrice()));
    }

    @Test
    public void drivingIsNoStandingWhenATickGetsNoFix() {
        binder.startTaximeter(1);
        // 10 minutes at 72 km/h with a fix every 2 s, so every other tick of 1 s gets none
        for (int i = 0; i < 300; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            // 0.00036 degrees of latitude is about 40 m per 2 s step, which matches the speed of
            // 20 m/s; 300 steps of 2 s make the 10 minutes.
            location.setLatitude(55.75 + i * 0.00036);
            location.setLongitude(37.6);
            location.setSpeed(20f);
            service.locationMonitor.onLocationChanged(location);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        }

        // The expected sum has no minute term, so counting any of the 10 minutes as standing would
        // push the fare far beyond the 0.02 tolerance.
        assertEquals(100 + 20.3 * service.taxometr.getDistance() / 1000, binder.estimateFare(0, true, true), 0.02);
    }

    @Test
    public void aDirectOrdersTotalLeavesTheLoadedRateAlone() {
        binder.startTaximeter(1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
        // Works out a direct order's total with rate 1 after 10 minutes of standing; the restart
        // below must still see rate 1 unchanged.
        binder.calculateRate(2500, true);

        // The restart begins a new count, so the expected fare has no standing minutes despite the
        // 10 minutes idled before.
        binder.startTaximeter(1);
        // 100 + 1 km x 20.30
        assertEquals(120.30, binder.estimateFare(1000, true, true), 0.001);
        // The check must not carry the fixed-price wording, because rate 1 has no fixedPrice.
        assertFalse(binder.getCheckText(true).contains("Фиксированная"));
    }

    @Test
    public void distanceOfZeroTakesTheMeasuredOneAndPayableIsRounded() {
        // A one-element array lets the anonymous callback store the result, since a captured local
        // variable cannot be reassigned.
        TaxometrResult[] result = new TaxometrResult[1];
        // Only onTaxometerResult matters here; the other callbacks are left empty.
        binder.registerTaximeterCallback(new TaximeterCallback.TaximeterCallbackStub() {
            @Override
            public void onTaxometerResult(Order order, TaxometrResult r) {
                result[0] = r;
            }

            @Override
            public void onOrderFinished(Order order) {
            }

            @Override
            public void onRateChanged(int id, Rate rate) {
            }

            @Override
            public void onTaximeterData(int id, TaximeterData data) {
            }
        });
        binder.startTaximeter(1);
        fix(55.75);
        fix(55.76);
        // Advances one second so that work queued on the main looper runs before the distance is
        // read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        long metres = service.taxometr.getDistance();

        assertEquals(1113, metres, 3);
        // 100 + 20.3 × 1113 / 1000 = 122.59; BigDecimal("123") has scale 0, so equals passes only
        // for a whole payable with no fraction digits.
        assertEquals(100 + 20.3 * metres / 1000, binder.estimateFare(0, true, true), 0.02);
        // 122.6 -> 123
        assertEquals(new BigDecimal("123"), result[0].getPayable());
    }
}
